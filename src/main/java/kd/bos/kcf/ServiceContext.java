/*
 * One v1 call, with its response written once as an OpenApiResult.
 */
package kd.bos.kcf;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.message.HttpMethod;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.kcf.result.ResultProcessUtil;

/**
 * Carries one v1 call: the servlet request, a Response wrapper over the servlet response, a
 * mutable map of environment variables and the call's OpenApiData. create builds it from the
 * request and response alone. The Response keeps the latest result set by success or fail, each
 * replacing the one before, and end hands that result with the servlet response to
 * ResultProcessUtil only once.
 */
public class ServiceContext {

    private final HttpServletRequest request;
    private final Response response;
    private final Map<String, String> envVars = new HashMap<>();
    private OpenApiData openApiData;

    private ServiceContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = new Response(response);
    }

    public static ServiceContext create(HttpServletRequest req, HttpServletResponse resp, KCFConfig config, HttpMethod method) {
        return new ServiceContext(req, resp);
    }

    public HttpServletRequest getRequest() { return request; }
    public Response getResponse() { return response; }
    public Map<String, String> getEnvVars() { return envVars; }
    public void setOpenApiData(OpenApiData openApiData) { this.openApiData = openApiData; }

    public static class Response {

        private final HttpServletResponse httpResponse;
        private OpenApiResult result;
        /**
         * Set by the first end call, so a second end writes nothing and the answer goes out once.
         */
        private boolean ended;

        Response(HttpServletResponse httpResponse) {
            this.httpResponse = httpResponse;
        }

        public void success(Object data) {
            // A success answer always carries code "0" and no message.
            result = new OpenApiResult(true, "0", null, data);
        }

        public void fail(String message, String errorCode) {
            result = new OpenApiResult(false, errorCode, message, null);
        }

        public void end() {
            if (!ended) {
                ended = true;
                ResultProcessUtil.processResultHandler(null, result, httpResponse);
            }
        }
    }
}
