/*
 * Stand-in for the platform's API-call trace tags.
 */
package kd.bos.trace.reporter.apicall;

import java.util.Map;

public class APICallTagInject {

    public static void setHttpTag(Map<String, String> span, String remoteAddr, String localIp, String protocol, String uri,
            String destAppId) {
        span.put("remoteAddr", remoteAddr);
        span.put("localIp", localIp);
        span.put("protocol", protocol);
        span.put("uri", uri);
    }
}
