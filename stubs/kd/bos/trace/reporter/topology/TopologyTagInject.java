/*
 * Stand-in for the platform's topology trace tags.
 */
package kd.bos.trace.reporter.topology;

import java.util.Map;

public class TopologyTagInject {

    public static String getClient(String client) {
        return client;
    }

    public static void setWebTag(Map<String, String> span, String client, String destAppId) {
        span.put("client", client);
        span.put("destAppId", destAppId);
    }
}
