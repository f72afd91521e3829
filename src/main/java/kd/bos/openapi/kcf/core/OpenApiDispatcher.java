/*
 * Runs and times a v2 call's controller and answers its result.
 */
package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.result.ResultProcessUtil;

/**
 * Subclasses choose the thread on which runController runs. setController must be called before
 * execute, or runController throws a NullPointerException.
 */
public abstract class OpenApiDispatcher {

    protected OpenApiController controller;

    public void setController(OpenApiController controller) {
        this.controller = controller;
    }

    public abstract ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp);

    protected ApiServiceData<Object> runController(HttpServletRequest req, HttpServletResponse resp) {
        long start = System.currentTimeMillis();
        try {
            ApiServiceData<Object> data = controller.execute(req, resp);
            // A non-default controller, such as WsdlApiController, has already written its
            // response and returns null, so a success result is stored for it here. Default
            // controllers get their data stored later, by processResult.
            if (!controller.isDefaultProcessor()) {
                OpenApiContext.setResult(new OpenApiResult(true, "0", null, null));
            }
            return data;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        } finally {
            // Recorded in finally, so failed runs also get their time cost. For example, a call
            // that starts at 5,000 ms and fails at 5,120 ms records 120.
            OpenApiContext.getContext().setModelTimeCost(System.currentTimeMillis() - start);
        }
    }

    public void processResult(ApiServiceData<Object> data) {
        // The data is stored in the context before it is written, so later steps such as
        // IdempotencyUtil can read its status. ApiServiceData is passed where an OpenApiResult is
        // expected, so it must be a subtype of it.
        OpenApiContext.setResult(data);
        ResultProcessUtil.processResultHandler(OpenApiContext.getRequest().getContentType(), data, OpenApiContext.getResponse());
    }
}
