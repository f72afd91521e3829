/*
 * One v2 call's statistics record.
 */
package kd.bos.openapi.common.model;

import java.util.LinkedHashMap;

/**
 * A statistics record as an ordered map: the constructor puts apiId, apiNumber, status and
 * timeCost first, so they lead the JSON, and the size and count setters add their keys after, in
 * call order.
 */
public class OpenApiStatModel extends LinkedHashMap<String, Object> {

    public OpenApiStatModel(long apiId, String apiNumber, boolean status, int timeCost) {
        put("apiId", apiId);
        put("apiNumber", apiNumber);
        put("status", status);
        put("timeCost", timeCost);
    }

    public void setRequestSize(long requestSize) { put("requestSize", requestSize); }
    public void setResponseSize(long responseSize) { put("responseSize", responseSize); }
    public void setRowCount(int rowCount) { put("rowCount", rowCount); }
    public void setColumnCount(int columnCount) { put("columnCount", columnCount); }
    public void setEntryRowCount(int entryRowCount) { put("entryRowCount", entryRowCount); }
}
