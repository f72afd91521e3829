/*
 * Runs a CUSTSERVLET API: its servlet serves the call itself.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * Builds the API's pluginClass as a new HttpServlet on each call and hands it the raw request and
 * response through service, so the servlet writes the answer itself and execute returns null.
 */
public class CustomServletApiController implements OpenApiController {

    @Override
    public boolean isDefaultProcessor() {
        // False here, where execute returns no ApiServiceData.
        return false;
    }

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        HttpServlet servlet = (HttpServlet) CustomApiController.newInstance(OpenApiContext.getOpenApiData().getPluginClass());
        servlet.service(req, resp);
        return null;
    }
}
