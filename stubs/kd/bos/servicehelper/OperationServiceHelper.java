/*
 * Stand-in for the platform's business-object service, in memory.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationServiceHelper {

    private static final Map<String, List<Map<String, Object>>> rowsByObject = new HashMap<>();
    private static long lastId;

    public static synchronized Object executeOperate(String operation, String bizObject, Map<String, Object> params) {
        List<Map<String, Object>> rows = rowsByObject.computeIfAbsent(bizObject, key -> new ArrayList<>());
        if ("save".equals(operation)) {
            Map<String, Object> row = new LinkedHashMap<>(params);
            row.put("id", ++lastId);
            rows.add(row);
            return row;
        }
        if ("query".equals(operation)) {
            return new ArrayList<>(rows);
        }
        throw new UnsupportedOperationException("Operation " + operation + " is not supported on " + bizObject);
    }
}
