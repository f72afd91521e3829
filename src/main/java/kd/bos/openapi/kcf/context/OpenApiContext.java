/*
 * The state of one v2 call, bound to its thread.
 */
package kd.bos.openapi.kcf.context;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;

/**
 * Holds one v2 call's request, response, definition, parsed parameters, result, texts and timings.
 * set binds an instance to the current thread, the static accessors then read or write that
 * instance, and close unbinds it. set must come before any static accessor, which otherwise fails
 * on a null context, and close must follow the call so a reused pool thread does not carry it into
 * the next one. The parameters, exception and model time are reached through the instance from
 * getContext instead.
 */
public class OpenApiContext {

    /**
     * A plain ThreadLocal, so a thread the call starts does not see this context.
     */
    private static final ThreadLocal<OpenApiContext> current = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * A concurrent map, so it can be filled from several threads once they hold its reference.
     */
    private final Map<String, Object> beaconDataMap = new ConcurrentHashMap<>();
    private OpenApiData openApiData;
    private Map<String, Object> requestParameter;
    private OpenApiResult result;
    private Throwable exception;
    private String inputParameter;
    private String outputParameter;
    private long asyncReqId;
    private long modelTimeCost;

    public OpenApiContext(HttpServletRequest request, HttpServletResponse response, String url) {
        this.request = request;
        this.response = response;
    }

    public static void set(OpenApiContext context) {
        current.set(context);
    }

    public static OpenApiContext getContext() {
        return current.get();
    }

    /**
     * remove rather than set(null), so no entry is left on the thread.
     */
    public static void close() {
        current.remove();
    }

    public static HttpServletRequest getRequest() { return current.get().request; }
    public static HttpServletResponse getResponse() { return current.get().response; }
    public static OpenApiData getOpenApiData() { return current.get().openApiData; }
    public static void setOpenApiData(OpenApiData openApiData) { current.get().openApiData = openApiData; }
    public static OpenApiResult getResult() { return current.get().result; }
    public static void setResult(OpenApiResult result) { current.get().result = result; }
    public static String getInputParameter() { return current.get().inputParameter; }
    public static void setInputParameter(String text) { current.get().inputParameter = text; }
    public static String getOutputParameter() { return current.get().outputParameter; }
    public static void setOutputParameter(String text) { current.get().outputParameter = text; }
    public static long getAsyncReqId() { return current.get().asyncReqId; }
    public static void setAsyncReqId(long asyncReqId) { current.get().asyncReqId = asyncReqId; }
    public static Map<String, Object> getBeaconDataMap() { return current.get().beaconDataMap; }

    public static String getRequestHeader(String name) {
        return getRequest().getHeader(name);
    }

    public static Map<String, String> getRequestHeaders() {
        // Builds a name-to-value map from the header names; a header sent more than once keeps
        // only its first value, which is what getHeader returns.
        return Collections.list(getRequest().getHeaderNames()).stream().collect(Collectors.toMap(name -> name, OpenApiContext::getRequestHeader));
    }

    public Map<String, Object> getRequestParameter() { return requestParameter; }
    public void setRequestParameter(Map<String, Object> requestParameter) { this.requestParameter = requestParameter; }
    public Throwable getException() { return exception; }
    public void setException(Throwable exception) { this.exception = exception; }
    public long getModelTimeCost() { return modelTimeCost; }
    public void setModelTimeCost(long modelTimeCost) { this.modelTimeCost = modelTimeCost; }
}
