/*
 * A request's api url and the flow-limit resource ids.
 */
package kd.bos.openapi.common.util;

import javax.servlet.http.HttpServletRequest;

public class ApiDataUtil {

    // the request URI after the context path: /ierp/kapi/v2/demo/x gives /kapi/v2/demo/x
    public static String getApiUrl(HttpServletRequest req) {
        return req.getRequestURI().substring(req.getContextPath().length());
    }

    public static String getTenantResLimitResId(String tenantId, String accountId) {
        return "tenant_" + tenantId + "_" + accountId;
    }

    public static String getThirdResLimitResId(String accountId, String appId) {
        return "third_" + accountId + "_" + appId;
    }

    public static String getApiResLimitResId(String accountId, String apiId) {
        return "api_" + accountId + "_" + apiId;
    }
}
