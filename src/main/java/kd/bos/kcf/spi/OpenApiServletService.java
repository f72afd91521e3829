/*
 * Serves one OpenAPI v2 call, response included.
 */
package kd.bos.kcf.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface OpenApiServletService {

    void doAction(HttpServletRequest req, HttpServletResponse resp);
}
