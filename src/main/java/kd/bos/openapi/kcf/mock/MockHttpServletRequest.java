/*
 * A request made inside the server; the ACL skips it.
 */
package kd.bos.openapi.kcf.mock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MockHttpServletRequest extends HttpServletRequestWrapper {

    public MockHttpServletRequest(HttpServletRequest request) {
        super(request);
    }
}
