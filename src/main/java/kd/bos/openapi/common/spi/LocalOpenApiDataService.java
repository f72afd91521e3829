/*
 * The data service on openapi-data.json; logs are JSON lines.
 */
package kd.bos.openapi.common.spi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.ApiUtil;

/**
 * Serves API definitions, app rights and system parameters from one JSON tree read from the
 * classpath resource /openapi-data.json when built: "apis" is an array of definitions, "apps"
 * holds "urls" and "ips" lists under each third-party app id, and "sysParams" maps names to
 * values. Both checks throw a 403 OpenApiException on refusal, and logs go out as info lines of
 * JSON.
 */
class LocalOpenApiDataService implements OpenApiDataService {

    private static final Log log = LogFactory.getLog(LocalOpenApiDataService.class);

    private final JsonNode data;

    LocalOpenApiDataService() throws IOException {
        // If reading throws, OpenApiDataServiceFactory logs it and hands out null instead of this
        // service.
        try (InputStream in = getClass().getResourceAsStream("/openapi-data.json")) {
            data = JacksonUtil.MAPPER.readTree(in);
        }
    }

    private OpenApiData findApi(String field, String value) {
        // Takes the first entry in array order whose field text equals the value; no "apis" array
        // or no match gives null.
        return data.path("apis").valueStream().filter(api -> api.path(field).asText().equals(value)).findFirst()
                .map(api -> JacksonUtil.MAPPER.convertValue(api, OpenApiData.class)).orElse(null);
    }

    private JsonNode appList(String list) {
        // An app not listed under "apps" yields a missing node, read as an empty list.
        return data.path("apps").path(ApiUtil.getThirdAppId()).path(list);
    }

    private boolean appLists(String list, String value) {
        return appList(list).valueStream().anyMatch(item -> item.asText().equals(value));
    }

    @Override
    public OpenApiData getOpenApiData(String url) {
        return findApi("url", url);
    }

    @Override
    public OpenApiData getOpenApiOldData(Map<String, String> v1Params) {
        // Null params, as KCFRouter.getParams gives when no route matches, find nothing; otherwise
        // the API is found by the captured "number" value.
        return v1Params == null ? null : findApi("apiNumber", v1Params.get("number"));
    }

    @Override
    public void checkThirdACL(String url, Map<String, Object> options) {
        // Any "httpRequest" key in the options skips the url list, whatever its value.
        if (!options.containsKey("httpRequest") && !appLists("urls", url)) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "App " + ApiUtil.getThirdAppId() + " may not call " + url);
        }
    }

    // an unknown API is left to OpenApiDeployment's not-found answer
    @Override
    public void checkThirdACL(String url, Map<String, Object> options, OpenApiData openApiData) {
        if (openApiData != null) {
            checkThirdACL(url, options);
        }
    }

    @Override
    public void checkClientIP() {
        String ip = OpenApiContext.getRequest().getRemoteAddr();
        // An empty or missing ip list admits every address; otherwise the remote address must
        // equal a listed one exactly. Needs a bound OpenApiContext.
        if (appList("ips").size() > 0 && !appLists("ips", ip)) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "Client IP " + ip + " is not allowed.");
        }
    }

    @Override
    public String getSysParameter(String name, String defaultValue) {
        // A missing name gives the default.
        return data.path("sysParams").path(name).asText(defaultValue);
    }

    @Override
    public void writeApiOperationLog(String url, OpenApiLogModel logModel) {
        log.info("OpenApi-OperationLog " + JacksonUtil.writeValueAsString(logModel));
    }

    @Override
    public void writeApiStatData(long apiId, OpenApiStatModel statModel) {
        log.info("OpenApi-StatLog " + JacksonUtil.writeValueAsString(statModel));
    }
}
