/*
 * Facts about the current caller.
 */
package kd.bos.openapi.kcf.utils;

import kd.bos.context.RequestContext;

public class ApiUtil {

    public static String getThirdAppId() {
        return RequestContext.get().getAppId();
    }
}
