/*
 * One API's definition, and the charset of the current call's answer.
 */
package kd.bos.openapi.common.model;

import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.util.StringUtil;

/**
 * One API's definition, filled field by field by Jackson, as LocalOpenApiDataService's
 * convertValue does, since JacksonUtil's mappers see private fields; the getters only read them.
 * The one setter derives acceptCharset from the call's headers.
 */
public class OpenApiData {

    private long apiId;
    private String apiNumber;
    private String apiName;
    private String url;
    private HttpMethod httpMethod;
    private ApiServiceType apiServiceType;
    private String plugintype;
    private boolean async;
    private boolean desensitize;
    private String logLevel;
    private String cloudId;
    private String appId;
    private String bizObject;
    private String inDigestTemplate;
    private String outDigestTemplate;
    private String operation;
    private String aiModel;
    private String pluginClass;
    private String script;
    private String acceptCharset;

    /**
     * The component's name makes its accessor getLocaleValue(), which returns the plain API name.
     */
    public record ApiName(String getLocaleValue) { }

    public long getApiId() { return apiId; }
    public String getApiNumber() { return apiNumber; }
    /**
     * Wraps apiName in a new record on each call.
     */
    public ApiName getApiNameML() { return new ApiName(apiName); }
    public String getUrl() { return url; }
    public HttpMethod getHttpMethod() { return httpMethod; }
    public ApiServiceType getApiServiceType() { return apiServiceType; }
    public String getPlugintype() { return plugintype; }
    public boolean isAsync() { return async; }
    public boolean isDesensitize() { return desensitize; }
    public String getLogLevel() { return logLevel; }
    public String getCloudId() { return cloudId; }
    public String getAppId() { return appId; }
    public String getBizObject() { return bizObject; }
    public String getInDigestTemplate() { return inDigestTemplate; }
    public String getOutDigestTemplate() { return outDigestTemplate; }
    public String getOperation() { return operation; }
    public String getAiModel() { return aiModel; }
    public String getPluginClass() { return pluginClass; }
    public String getScript() { return script; }
    public String getAcceptCharset() { return acceptCharset; }

    // the Accept-Charset header, else the Content-Type's charset, else UTF-8
    public void setAcceptCharset(String contentType, String acceptCharset) {
        // The search runs on a lower-cased copy only to find the index; the value is then cut from
        // the original, so its case is kept.
        int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        // Eight is the length of "charset=". An Accept-Charset of "utf-8;q=0.9, gbk" gives
        // "utf-8"; without one, "application/json; Charset=GBK; x=y" gives "GBK"; with neither,
        // including an empty header and no charset, the result is "UTF-8".
        this.acceptCharset = !StringUtil.isEmpty(acceptCharset) ? acceptCharset.split("[,;]")[0].trim()
                : at >= 0 ? contentType.substring(at + 8).split(";")[0].trim() : "UTF-8";
    }
}
