/*
 * Runs the controller on the request's thread.
 */
package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;

/**
 * execute passes the request and response unchanged to the inherited runController and returns its
 * ApiServiceData as is, adding no step before or after it.
 */
public class SynchronousDispatcher extends OpenApiDispatcher {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        return runController(req, resp);
    }
}
