/*
 * Runs an async API in the background and answers its request id at once.
 */
package kd.bos.openapi.kcf.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * Starts the controller on a background thread and answers with a request id right away. The
 * controller's outcome reaches only the log.
 */
public class AsynchronousDispatcher extends OpenApiDispatcher {

    private static final Log log = LogFactory.getLog(AsynchronousDispatcher.class);
    /**
     * Seeded with the start time in milliseconds and incremented once per call, so ids rise by one
     * within this JVM run. For example, a seed of 1,000 gives the first two calls 1,001 and 1,002.
     */
    private static final AtomicLong lastReqId = new AtomicLong(System.currentTimeMillis());

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        // Captured on the request thread because the task below runs on another thread, where the
        // context has to be set again before runController can use it.
        OpenApiContext context = OpenApiContext.getContext();
        long reqId = lastReqId.incrementAndGet();
        // Stored before the task starts, so the request's own logging can carry the id. The test
        // finds "asyncReqId" in the stat log before the task's line appears.
        OpenApiContext.setAsyncReqId(reqId);
        CompletableFuture.runAsync(() -> {
            OpenApiContext.set(context);
            try {
                // The result, or the failure in the catch below, is only logged. The caller has
                // already been answered with the id.
                log.info("OpenApi-Async " + reqId + " answered " + JacksonUtil.writeValueAsString(runController(req, resp)));
            } catch (Throwable ex) {
                log.error("OpenApi-Async " + reqId + " failed: " + ex.getMessage(), ex);
            } finally {
                // Runs on success and on failure alike, so the context set at the start of the
                // task is closed before the task ends.
                OpenApiContext.close();
            }
        });
        // Answers at once with the id as data, while the controller may still be running.
        return ApiServiceData.ok(reqId);
    }
}
