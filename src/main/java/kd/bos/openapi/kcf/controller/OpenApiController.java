/*
 * Serves v2 calls of an API type; a default processor's answer is written for it.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;

public interface OpenApiController {

    default boolean isDefaultProcessor() {
        return true;
    }

    ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
