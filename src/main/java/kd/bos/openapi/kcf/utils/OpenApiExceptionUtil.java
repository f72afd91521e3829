/*
 * Turns a failure into a v2 or OAuth2 answer.
 */
package kd.bos.openapi.kcf.utils;

import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;

public class OpenApiExceptionUtil {

    private static final Log log = LogFactory.getLog(OpenApiExceptionUtil.class);

    public static OpenApiResult handleException(Throwable ex, HttpServletResponse resp) {
        // Any failure not matched below answers 500.
        int status = HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode();
        String message = getExceptionMessage(ex);
        // An OpenApiException carries its own HTTP status and code. The repeated idempotency key,
        // for example, answers 400.
        if (ex instanceof OpenApiException) {
            status = ((OpenApiException) ex).getHttpStatus();
        } else if (ex.getClass().getName().contains("ArmorException")) {
            status = HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode();
            message = "Too many request, Flow Limit is exceed.";
        }
        // Set on the response here, before the caller writes the body.
        resp.setStatus(status);
        // Failures other than OpenApiException use the status number as their code, for example
        // 429 for a flow limit or 500 otherwise.
        String errorCode = ex instanceof OpenApiException ? ((OpenApiException) ex).getCode() : String.valueOf(status);
        return new OpenApiResult(false, errorCode, message, null);
    }

    public static String getExceptionMessage(Throwable ex) {
        // Falls back to the class name when there is no message, so a message is always present.
        return ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage();
    }

    public static void outOfMemoryObserver(Throwable ex) {
        // Walks the cause chain and logs only the first OutOfMemoryError it finds. A chain without
        // one logs nothing.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof OutOfMemoryError) {
                log.error("OpenApi-OutOfMemoryError: " + cause.getMessage(), cause);
                return;
            }
        }
    }
}
