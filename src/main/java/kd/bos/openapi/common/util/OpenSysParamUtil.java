/*
 * System parameters on how calls are limited.
 */
package kd.bos.openapi.common.util;

import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class OpenSysParamUtil {

    // for all tenants
    public static boolean needCheckTenantFlowLimit(String tenantId) {
        return "true".equalsIgnoreCase(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("tenant_flow_limit", "false"));
    }
}
