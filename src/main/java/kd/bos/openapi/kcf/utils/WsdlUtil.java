/*
 * Tells a request for an API's WSDL (?wsdl).
 */
package kd.bos.openapi.kcf.utils;

import javax.servlet.http.HttpServletRequest;

public class WsdlUtil {

    public static boolean isWsdl(HttpServletRequest req) {
        return "wsdl".equalsIgnoreCase(req.getQueryString());
    }
}
