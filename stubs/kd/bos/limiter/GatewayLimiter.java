/*
 * Stand-in for the platform's gateway limiter: N calls in any second.
 */
package kd.bos.limiter;

import java.util.ArrayDeque;
import java.util.Deque;

public class GatewayLimiter {

    private static final Deque<Long> passed = new ArrayDeque<>();

    public static synchronized boolean isAllowed() {
        int maxCount = Integer.getInteger("limiter.apiGateway.maxCount", 0);
        if (maxCount <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        passed.removeIf(time -> now - time >= 1000);
        if (passed.size() >= maxCount) {
            return false;
        }
        passed.addLast(now);
        return true;
    }
}
