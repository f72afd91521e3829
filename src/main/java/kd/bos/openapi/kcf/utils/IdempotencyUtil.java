/*
 * Runs a v2 call once per Idempotency-Key and API within 24 hours.
 */
package kd.bos.openapi.kcf.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;

public class IdempotencyUtil {

    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long KEEP_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Kept only in this JVM's memory. Each entry maps API id plus key to the time the key was
     * claimed.
     */
    private static final Map<String, Long> usedKeys = new ConcurrentHashMap<>();

    public static <T> T doIdempotency(HttpServletRequest req, OpenApiData openApiData, Supplier<T> action) {
        String key = req.getHeader("Idempotency-Key");
        // Without the header, or with an empty one, the action runs with no bookkeeping.
        if (StringUtil.isEmpty(key)) {
            return action.get();
        }
        long now = System.currentTimeMillis();
        // Expired entries are swept on every keyed call, so the map holds only keys claimed within
        // the last KEEP_MILLIS.
        usedKeys.values().removeIf(ranAt -> now - ranAt > KEEP_MILLIS);
        String apiKey = openApiData.getApiId() + ":" + key;
        // putIfAbsent claims the key atomically, so of two calls with the same key only one runs.
        // The other is refused while the first is still running, or after it has succeeded.
        if (usedKeys.putIfAbsent(apiKey, now) != null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "Idempotency-Key " + key + " has already been used.");
        }
        boolean succeeded = false;
        try {
            T value = action.get();
            // Success is judged by the stored result's status, not by the returned value.
            succeeded = OpenApiContext.getResult().isStatus();
            return value;
        } finally {
            // An exception or a false status releases the key so the client can retry. In the
            // test, k2 runs again after its first call failed with name is required.
            if (!succeeded) {
                usedKeys.remove(apiKey);
            }
        }
    }
}
