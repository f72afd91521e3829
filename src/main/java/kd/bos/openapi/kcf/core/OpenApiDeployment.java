/*
 * Picks the controller that will serve an OpenAPI request, after running the client IP check and,
 * except for WSDL calls, the third-party ACL check through the data service from
 * OpenApiDataServiceFactory. The four-argument getOpenApiController is the entry point: it rejects
 * a missing API with 404 and a mismatched HTTP method with 405, and writes the status through
 * ApiStreamUtil before throwing. After that it chooses the WSDL controller, the microservice
 * controller or a controller for the service type. A new controller is built on every call, so no
 * controller state is shared between requests.
 */
package kd.bos.openapi.kcf.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.constant.PluginTypeEnum;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.controller.AIApiController;
import kd.bos.openapi.kcf.controller.CustomApiController;
import kd.bos.openapi.kcf.controller.CustomServletApiController;
import kd.bos.openapi.kcf.controller.MicroserviceController;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.controller.OperationApiController;
import kd.bos.openapi.kcf.controller.ScriptApiController;
import kd.bos.openapi.kcf.controller.WsdlApiController;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

public class OpenApiDeployment {

    private static Log logger = LogFactory.getLog(OpenApiDeployment.class);

    private static final String KEY_API_PUBLISH_TAG = "OpenApi.PublishTag";

    public static void initApiData() {

    }

    /**
     * Maps a service type to a new controller; any type not listed here, including null, ends in
     * an HTTP_BAD_REQUEST OpenApiException.
     */
    public static OpenApiController getOpenApiController(ApiServiceType apiType) {
        if(apiType == ApiServiceType.OPERATION) {
            return new OperationApiController();
        }else if(apiType == ApiServiceType.AI) {
            return new AIApiController();
        } else if(apiType == ApiServiceType.CUSTOM) {
            return new CustomApiController();
        } else if(apiType == ApiServiceType.SCRIPT) {
            return new ScriptApiController();
        } else if(apiType == ApiServiceType.CUSTSERVLET) {
            return new CustomServletApiController();
        }
        throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "Unsupported Api Type");
    }

    /**
     * Overload for ordinary calls: isWsdl is false, so the ACL and HTTP method checks always run.
     */
    public static OpenApiController getOpenApiController(OpenApiData openApiData, String method, String url) {
        return getOpenApiController(openApiData, method, url, false);
    }

    public static OpenApiController getOpenApiController(OpenApiData openApiData, String method, String url, boolean isWsdl) {
        // The IP check runs before the null check, so it applies even when no API matched the url.
        checkIP();
        if (!isWsdl) {
            // openApiData may still be null here, because the not-found check comes after the ACL
            // check.
            checkACL(url, openApiData);
        }
        if (openApiData == null) {
            ApiStreamUtil.sendStatus(HttpStatus.NOT_FOUND.getStatusCode());
            String msg = String.format("Cannot found OpenAPI(or disabled), url:%s", url);
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, msg);
        }
        // HttpMethod.ALL accepts any verb; otherwise the request verb must match the configured
        // name ignoring case, e.g. "post" passes for POST but "GET" against POST gives 405. WSDL
        // calls skip this check.
        if (!isWsdl && openApiData.getHttpMethod() != HttpMethod.ALL && method.compareToIgnoreCase(openApiData.getHttpMethod().getName()) != 0) {
            ApiStreamUtil.sendStatus(HttpStatus.NOT_ALLOWED.getStatusCode());
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_ALLOWED, "HttpMethod " + method + " is not allowed.");
        }

        // WSDL requests always get WsdlApiController, whatever service type is configured.
        if(isWsdl) {
            return new WsdlApiController();
        }

        // Only CUSTOM APIs whose plugin type equals the MSERVICE value go to the microservice
        // controller; other CUSTOM APIs fall through to CustomApiController.
        if(openApiData.getApiServiceType() == ApiServiceType.CUSTOM
                && PluginTypeEnum.MSERVICE.getValue().equals(openApiData.getPlugintype())) {
            return new MicroserviceController();
        }

        return getOpenApiController(openApiData.getApiServiceType());
    }

    /**
     * The options map stays empty unless the current request is a MockHttpServletRequest, in which
     * case its simple class name goes under "httpRequest".
     */
    public static void checkACL(String url) {
        Map<String,Object> options=new HashMap<>(1);
        if(OpenApiContext.getRequest() instanceof MockHttpServletRequest) {
            options.put("httpRequest",MockHttpServletRequest.class.getSimpleName());
        }
        OpenApiDataServiceFactory.getOpenApiDataService().checkThirdACL(url,options);
    }

    /**
     * Same option building as the one-argument form, but the API definition is also handed to the
     * data service.
     */
    public static void checkACL(String url,OpenApiData openApiData) {
        Map<String,Object> options=new HashMap<>(1);
        if(OpenApiContext.getRequest() instanceof MockHttpServletRequest) {
            options.put("httpRequest",MockHttpServletRequest.class.getSimpleName());
        }
        OpenApiDataServiceFactory.getOpenApiDataService().checkThirdACL(url,options,openApiData);
    }

    /**
     * Delegates the whole client IP check to the data service; any rejection comes from there.
     */
    public static void checkIP() {
        OpenApiDataServiceFactory.getOpenApiDataService().checkClientIP();
    }
}
