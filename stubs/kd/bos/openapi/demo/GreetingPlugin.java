/*
 * Example of a customer's CUSTOM API plugin.
 */
package kd.bos.openapi.demo;

import java.util.Map;

import kd.bos.openapi.api.CustomApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;

public class GreetingPlugin implements CustomApiPlugin {

    @Override
    public ApiServiceData<Object> execute(Map<String, Object> params) {
        if (params.get("name") == null) {
            return new ApiServiceData<>(false, null, "name is required", "400");
        }
        return ApiServiceData.ok("Hello, " + params.get("name"));
    }
}
