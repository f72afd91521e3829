/*
 * Runs an MSERVICE plugin API through the microservice call.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.MServiceHelper;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;

/**
 * Takes both the plugin class and the parameters from the current call's OpenApiContext and
 * ParameterHelper, so it works only while a v2 call's context is bound.
 */
public class MicroserviceController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        // The value from invoke is returned as it is, not wrapped with ApiServiceData.ok as the
        // operation and script controllers do.
        return MServiceHelper.invoke(OpenApiContext.getOpenApiData().getPluginClass(), ParameterHelper.getRequestParameter());
    }
}
