/*
 * The configuration centre: system property key.tenantId, else key.
 */
package kd.bos.openapi.common.util;

public class McConfigUtil {

    public static String getPropertyByTenantWithDefault(String tenantId, String key, String defaultValue) {
        return System.getProperty(key + "." + tenantId, System.getProperty(key, defaultValue));
    }
}
