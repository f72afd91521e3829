/*
 * Logs the v1 call that ServiceRuntime ran on this thread.
 */
package kd.bos.kcf;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * record keeps a summary of the last v1 call for each thread; writeLogInfo logs it once and then
 * clears it, so a second call on the same thread logs nothing until the next record.
 */
public class WebApiLog {

    private static final Log log = LogFactory.getLog(WebApiLog.class);
    private static final ThreadLocal<String> lastCall = new ThreadLocal<>();

    static void record(String apiUrl, long timeCost) {
        lastCall.set("url=" + apiUrl + ", timeCost=" + timeCost + "ms, status=success");
    }

    public static void writeLogInfo() {
        if (lastCall.get() != null) {
            log.info("WebApiLog " + lastCall.get());
            lastCall.remove();
        }
    }
}
