/*
 * A customer's code behind a CUSTOM API.
 */
package kd.bos.openapi.api;

import java.util.Map;

import kd.bos.openapi.api.result.ApiServiceData;

public interface CustomApiPlugin {

    ApiServiceData<Object> execute(Map<String, Object> params);
}
