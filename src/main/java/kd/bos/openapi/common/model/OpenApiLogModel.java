/*
 * One v2 call's operation-log record.
 */
package kd.bos.openapi.common.model;

import java.util.LinkedHashMap;

/**
 * An operation-log record kept as an ordered map: each setter puts one fixed key, so JSON written
 * from it lists the keys in the order they were first set, and setting a key again replaces its
 * value in place. LocalOpenApiDataService writes it as one JSON log line.
 */
public class OpenApiLogModel extends LinkedHashMap<String, Object> {

    public void setUrl(String url) { put("url", url); }
    public void setApiId(long apiId) { put("apiId", apiId); }
    public void setApiNumber(String apiNumber) { put("apiNumber", apiNumber); }
    public void setApiName(String apiName) { put("apiName", apiName); }
    public void setCloudId(String cloudId) { put("cloudId", cloudId); }
    public void setAppId(String appId) { put("appId", appId); }
    public void setBizObject(String bizObject) { put("bizObject", bizObject); }
    public void setHttpStatus(int httpStatus) { put("httpStatus", httpStatus); }
    public void setStatus(boolean status) { put("status", status); }
    public void setErrorCode(String errorCode) { put("errorCode", errorCode); }
    public void setErrMsg(String errMsg) { put("errMsg", errMsg); }
    public void setLogLevel(String logLevel) { put("logLevel", logLevel); }
    public void setAsyncReqId(long asyncReqId) { put("asyncReqId", asyncReqId); }
    /**
     * An int here, while modelTimeCost takes a long; both land in the map boxed, as Integer and
     * Long.
     */
    public void setTimeCost(int timeCost) { put("timeCost", timeCost); }
    public void setModelTimeCost(long modelTimeCost) { put("modelTimeCost", modelTimeCost); }
    public void setSignAuth(boolean signAuth) { put("signAuth", signAuth); }
    public void setInDigestTemplate(String template) { put("inDigestTemplate", template); }
    public void setOutDigestTemplate(String template) { put("outDigestTemplate", template); }
    /**
     * Request and response texts go in whole, so a large body makes a large log line.
     */
    public void setRequest(String request) { put("request", request); }
    public void setResponse(String response) { put("response", response); }
}
