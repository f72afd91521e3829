/*
 * Handles each OpenAPI HTTP request from start to finish. It resolves the API definition from the
 * request url and stores it, together with the request and response, in a thread-bound
 * OpenApiContext. It then picks a synchronous or asynchronous dispatcher and a controller, and
 * runs the dispatcher inside the idempotency wrapper. Any throwable is stored on the context and
 * turned into an error response by ResultProcessUtil. In the finally block, statistics and
 * operation logs are built from what the context holds, and the context is closed last, because
 * both log writers read it. The API's log level decides how much request and response text goes
 * into the operation log.
 */
package kd.bos.openapi.kcf.core;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.spi.OpenApiServletService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.utils.DesensitizeUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.openapi.kcf.utils.WsdlUtil;

public class OpenApiServlet implements OpenApiServletService {

    private static Log log = LogFactory.getLog(OpenApiServlet.class);
    public static final String MASK = "******";

    static {
        // Runs once when the class is loaded; because init rethrows, a failure there stops the
        // class from initializing.
        init();
    }

    public static void init() {
        try {
            OpenApiDeployment.initApiData();
        } catch (Exception ex) {
            log.error("OpenApi-An error occurred while initializing the openApiData: " + ex.getMessage(), ex);
            throw ex;
        }
    }

    @Override
    public void doAction(HttpServletRequest req, HttpServletResponse resp) {
        // The start time is taken before the lookup, so timeCost covers resolution, dispatch and
        // result handling, but not the log writing itself.
        long startTime = System.currentTimeMillis();
        String openapiDataUrl = ApiDataUtil.getApiUrl(req);
        OpenApiContext apiContext = new OpenApiContext(req, resp, openapiDataUrl);
        // The context must be bound first, because the lookup, the controllers, error handling and
        // logging all read it through static getters.
        OpenApiContext.set(apiContext);
        OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
        OpenApiData openApiData = null;
        OpenApiDispatcher openApiDispatcher = null;
        try {
            // A missing data service becomes an internal-error exception that is caught below, so
            // the request still gets an error response and a log entry.
            if (openApiDataService == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "An error occurred while getting the OpenApiDataService.");
            }
            openApiData = openApiDataService.getOpenApiData(openapiDataUrl);
            OpenApiContext.setOpenApiData(openApiData);
            if (openApiData == null) {
                // An unknown url gets OpenApiDeployment's checks and its not-found answer.
                OpenApiDeployment.getOpenApiController(null, req.getMethod(), openapiDataUrl, WsdlUtil.isWsdl(req));
            }

            openApiData.setAcceptCharset(OpenApiContext.getRequestHeader("Content-Type"),
                    OpenApiContext.getRequestHeader("Accept-Charset"));
            // Async APIs called as WSDL still run on the synchronous dispatcher.
            boolean isWsdl = WsdlUtil.isWsdl(req);
            if(openApiData.isAsync() && !isWsdl) {
                openApiDispatcher = new AsynchronousDispatcher();
            }else{
                openApiDispatcher = new SynchronousDispatcher();
            }
            // The ACL and not-found checks receive the url from the API definition, not the raw
            // request url.
            OpenApiController controller = OpenApiDeployment.getOpenApiController(openApiData, req.getMethod(), openApiData.getUrl(), isWsdl);
            openApiDispatcher.setController(controller);
            if (controller != null){
                // Default processors get their parameters parsed into the context before execution
                // and their result processed by the dispatcher; other controllers handle both
                // themselves.
                if (controller.isDefaultProcessor()) {
                    // 获取请求参数
                    ParameterHelper.processParameter();
                }

                // The lambda needs an effectively final copy, because openApiDispatcher is
                // assigned more than once.
                OpenApiDispatcher finalOpenApiDispatcher = openApiDispatcher;
                // The result is processed inside the lambda, so the value returned to
                // IdempotencyUtil is always null.
                IdempotencyUtil.doIdempotency(req, openApiData, () -> {
                    ApiServiceData<Object> apiServiceData = finalOpenApiDispatcher.execute(req,resp);
                    if(controller.isDefaultProcessor()) {
                        finalOpenApiDispatcher.processResult(apiServiceData);
                    }
                    return null;
                });
            }
        }catch (Throwable ex) {
            OpenApiContext.getContext().setException(ex);
            ResultProcessUtil.processException();
        } finally {
            // Elapsed milliseconds fit in an int for any realistic request; only durations of
            // about 24 days or more would overflow.
            int timeCost = (int)(System.currentTimeMillis() - startTime);
            writeApiLog(openapiDataUrl, openApiData, timeCost);
            OpenApiContext.close();
        }
    }

    /**
     * Each writer is guarded separately, so a failing stat log does not block the operation log,
     * and no logging error escapes the finally block in doAction.
     */
    private void writeApiLog(String reqUrl, OpenApiData openApiData, int timeCost) {
        try {
            writeApiStatLog(reqUrl, openApiData, timeCost);
        }catch (Throwable ex) {
            log.error("OpenApi-An error occurred while writing the ApiStatLog:" + ex.getMessage(),ex);
        }

        try {
            writeApiOperationLog(reqUrl, openApiData, timeCost);
        }catch (Throwable ex) {
            log.error("OpenApi-An error occurred while writing the ApiOperationLog:" + ex.getMessage(), ex);
        }
    }

    private void writeApiOperationLog(String reqUrl, OpenApiData openApiData, int timeCost) {
        String apiLogLevel = getLogLevel(openApiData);
        // The "none" level skips only the operation log; the stat log was already attempted by
        // writeApiLog.
        if ("none".equals(apiLogLevel)) {
            return;
        }
        OpenApiLogModel logModel = new OpenApiLogModel();
        logModel.setTimeCost(timeCost);
        logModel.setUrl(reqUrl);
        logModel.setHttpStatus(OpenApiContext.getResponse().getStatus());
        logModel.setErrorCode(OpenApiContext.getResult().getErrorCode());
        logModel.setLogLevel(apiLogLevel);
        logModel.setAsyncReqId(OpenApiContext.getAsyncReqId());
        if (openApiData != null) {
            logModel.setUrl(reqUrl);
            logModel.setApiId(openApiData.getApiId());
            logModel.setCloudId(openApiData.getCloudId());
            logModel.setAppId(openApiData.getAppId());
            logModel.setApiNumber(openApiData.getApiNumber());
            logModel.setBizObject(openApiData.getBizObject());
            logModel.setModelTimeCost(OpenApiContext.getContext().getModelTimeCost());
            logModel.setInDigestTemplate(openApiData.getInDigestTemplate());
            logModel.setOutDigestTemplate(openApiData.getOutDigestTemplate());
            logModel.setApiName(openApiData.getApiNameML().getLocaleValue());
        }
        // Signed authentication is recorded only when the openApiAuth header is exactly "5".
        logModel.setSignAuth("5".equals(OpenApiContext.getRequest().getHeader("openApiAuth")));

        // 处理响应体
        // 详细、完整和摘要调用日志，才记录请求和响应
        OpenApiResult result = OpenApiContext.getResult();
        if (result != null){
            logModel.setStatus(result.isStatus());
            String errMsg = result.getMessage()==null ? "" : result.getMessage();
            logModel.setErrMsg(errMsg);
            // Only these three levels store request and response bodies; any other level logs only
            // status and metadata.
            if ("detail".equals(apiLogLevel)
                    || "full".equals(apiLogLevel)
                    || "summary".equals(apiLogLevel)) {
                String response = OpenApiContext.getOutputParameter();

                String request = OpenApiContext.getInputParameter();
                // 如果OpenApiContext中获取不到请求体，则从ParameterHelper中获取
                if (StringUtil.isEmpty(request)) {
                    request = OpenJsonUtil.toJson(ParameterHelper.getRequestParameter());
                }

                // When api_record_allheaders is "true" in any case, all headers are logged as JSON
                // before the body; otherwise only Content-Type and Idempotency-Key are logged. The
                // default value is "false".
                String isRecordAllHeaders = OpenApiDataServiceFactory
                        .getOpenApiDataService()
                        .getSysParameter("api_record_allheaders", "false");
                // Only the desensitized request text is placed in the log model.
                String desensitizeRes = DesensitizeUtil.handleRequestDesensitize(request, openApiData);
                //在写入调用日志前需要处理参数脱敏和请求头
                if ("true".equalsIgnoreCase(isRecordAllHeaders)) {
                    Map<String, String> requestHeaders = OpenApiContext.getRequestHeaders();
                    logModel.setRequest(JacksonUtil.writeValueAsString(requestHeaders) + "\n" + desensitizeRes);

                } else {
                    logModel.setRequest(buildContentTypeLog() + desensitizeRes);
                }
                // Yields e.g. "[Accept:application/json,Accept-Charset:utf-8] " plus a newline;
                // with no request in the context it is "[Accept:] ".
                String accept = "[Accept:" + (OpenApiContext.getRequest() == null ? "" : OpenApiContext.getRequestHeader("Accept") + ",Accept-Charset:" + OpenApiContext.getRequestHeader("Accept-Charset")) + "] " + "\n";

                logModel.setResponse(accept + response);
            }
        }

        OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog(reqUrl, logModel);
    }

    /**
     * 根据API配置获取调用日志级别
     */
    private static String getLogLevel(OpenApiData openApiData) {
        // 未找到API时使用系统参数
        if (openApiData == null){
            // With no matching API, the system parameter api_log_level is used, defaulting to
            // "summary".
            return OpenApiDataServiceFactory.getOpenApiDataService()
                    .getSysParameter("api_log_level", "summary");
        }

        String apiLogLevel = openApiData.getLogLevel();
        // "default" on an API defers to the same system parameter; any other value is used as it
        // is.
        if ("default".equals(apiLogLevel)) {
            return OpenApiDataServiceFactory.getOpenApiDataService()
                    .getSysParameter("api_log_level", "summary");
        }
        return apiLogLevel;
    }

    //构造ContentType日志
    private String buildContentTypeLog() {
        // Missing headers print as "null", e.g. "[ContentType:application/json,
        // Idempotency-Key:null] " followed by a newline.
        if (OpenApiContext.getRequestHeaders() == null) return "";
        String contentType = OpenApiContext.getRequestHeader("Content-Type");
        String idempotencyKey = OpenApiContext.getRequestHeader("Idempotency-Key");
        return new StringBuilder().append("[ContentType:").append(contentType).append(", ")
                .append("Idempotency-Key").append(":").append(idempotencyKey).append("] ").append("\n").toString();
    }

    private void writeApiStatLog(String reqUrl, OpenApiData openApiData, int timeCost) {
        // Statistics are written only for resolved APIs, so unknown urls leave no stat record.
        if (openApiData != null) {
            OpenApiStatModel statModel =
                    new OpenApiStatModel(openApiData.getApiId(), openApiData.getApiNumber(), OpenApiContext.getResult().isStatus(), timeCost);
            // 填充信标扩展字段（requestSize, responseSize, rowCount, columnCount, entryRowCount）
            fillBeaconFields(statModel);
            OpenApiDataServiceFactory.getOpenApiDataService().writeApiStatData(openApiData.getApiId(), statModel);
        }
    }

    /**
     * 从信标数据Map中提取扩展字段填充到统计模型
     * @param statModel 统计模型
     */
    private static void fillBeaconFields(OpenApiStatModel statModel) {
        Map<String, Object> beacon = OpenApiContext.getBeaconDataMap();
        if (beacon != null) {
            // Absent keys and non-numeric values both become zero. Sizes are read as long and
            // counts as int, so a count stored as a Long above the int range is truncated by
            // intValue.
            Object rs = beacon.getOrDefault("requestSize", 0L);
            Object rps = beacon.getOrDefault("responseSize", 0L);
            statModel.setRequestSize(rs instanceof Number ? ((Number) rs).longValue() : 0L);
            statModel.setResponseSize(rps instanceof Number ? ((Number) rps).longValue() : 0L);
            Object erc = beacon.getOrDefault("entryRowCount", 0);
            Object rc = beacon.getOrDefault("rowCount", 0);
            Object cc = beacon.getOrDefault("columnCount", 0);
            statModel.setEntryRowCount(erc instanceof Number ? ((Number) erc).intValue() : 0);
            statModel.setRowCount(rc instanceof Number ? ((Number) rc).intValue() : 0);
            statModel.setColumnCount(cc instanceof Number ? ((Number) cc).intValue() : 0);
        }
    }
}
