/*
 * Stand-in for the platform's microservice call, run in this process.
 */
package kd.bos.mservice;

import java.util.Map;

import kd.bos.openapi.api.CustomApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;

public class MServiceHelper {

    public static ApiServiceData<Object> invoke(String pluginClass, Map<String, Object> params) {
        try {
            return ((CustomApiPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance()).execute(params);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot reach service " + pluginClass, ex);
        }
    }
}
