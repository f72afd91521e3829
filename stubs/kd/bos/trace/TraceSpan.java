/*
 * Stand-in for the platform's trace span: logged when closed.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TraceSpan.class);

    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String name) {
        this.name = name;
    }

    public Map<String, String> getInnerSpan() {
        return tags;
    }

    @Override
    public void close() {
        log.info("Trace " + name + " " + tags + " " + (System.currentTimeMillis() - start) + "ms");
    }
}
