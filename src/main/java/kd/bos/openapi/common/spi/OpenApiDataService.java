/*
 * API definitions, app rights, system parameters and API logs.
 */
package kd.bos.openapi.common.spi;

import java.util.Map;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

/**
 * What the gateway needs from its store: an API definition by url or by the parameters of a
 * matched v1 route, app and client-IP checks, system parameters with a default, and sinks for
 * operation logs and statistics.
 */
public interface OpenApiDataService {

    OpenApiData getOpenApiData(String url);

    OpenApiData getOpenApiOldData(Map<String, String> v1Params);

    void checkThirdACL(String url, Map<String, Object> options);

    void checkThirdACL(String url, Map<String, Object> options, OpenApiData openApiData);

    void checkClientIP();

    String getSysParameter(String name, String defaultValue);

    void writeApiOperationLog(String url, OpenApiLogModel logModel);

    void writeApiStatData(long apiId, OpenApiStatModel statModel);
}
