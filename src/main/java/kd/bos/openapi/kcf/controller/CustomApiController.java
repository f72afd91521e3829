/*
 * Runs a CUSTOM API through the plugin class it names.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.CustomApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;

/**
 * Loads the API's pluginClass by name, builds a new instance for each call, and passes it the
 * stored request parameters as a CustomApiPlugin, returning its answer unchanged.
 */
public class CustomApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) throws ReflectiveOperationException {
        // A class that does not implement CustomApiPlugin fails here with ClassCastException.
        CustomApiPlugin plugin = (CustomApiPlugin) newInstance(OpenApiContext.getOpenApiData().getPluginClass());
        return plugin.execute(ParameterHelper.getRequestParameter());
    }

    static Object newInstance(String className) throws ReflectiveOperationException {
        // Shared with CustomServletApiController; a missing class or constructor propagates as
        // ReflectiveOperationException.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
