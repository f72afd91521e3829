/*
 * Serves OpenAPI HTTP traffic. GET and POST both enter doActionWithThreadLimit, which sorts the
 * URL into OpenAPI v2, OAuth2 or legacy v1, opens a trace span and calls doAction. doAction sends
 * OAuth2 calls to the token service. Other calls first pass a bill-license check and the gateway,
 * tenant-plus-account, third-party and per-API limits, then run through OpenApiServlet (v2) or
 * ServiceRuntime (v1). Breakers begun in doAction are closed in its finally block, and failures
 * travel back to doActionWithThreadLimit to be reported. V1 routes are registered with KCFRouter
 * once, in init.
 */
package kd.bos.kcf;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.govern.GovernConfigs;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.kcf.router.KCFRouter;
import kd.bos.limiter.GatewayLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.OpenSysParamUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.core.OpenApiServlet;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;
import kd.bos.openapi.kcf.utils.OauthTokenUtil;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * localIp is shared by all requests, and config is passed unchanged to each v1 ServiceContext.
 */
public class KCFServlet extends HttpServlet {

    private static final long serialVersionUID = 183748932942092L;

    private static final String ROUTE_PATH = "route_path";
    private static final String ACCESS_CONTROL_ALLOW_METHOD = "POST, GET, OPTIONS";
    private final static Log log = LogFactory.getLog(KCFServlet.class);

    /**
     * Resolved once per servlet instance and reported as the server address in every request's
     * API-call trace tag.
     */
    private final String localIp = NetAddressUtils.getLocalIpAddress();

    private KCFConfig config;

    @Override
    public void init(ServletConfig cfg) throws ServletException {
        // super.init runs first so the servlet keeps its config before routes are registered.
        super.init(cfg);
        config = new KCFConfig();
        initRoutePath(cfg);
    }

    /**
     * Parses the route_path init parameter as semicolon-separated prefix:className pairs, so
     * "a:x.Y;b:x.Z" registers two routes with KCFRouter. Only the first two colon-separated parts
     * are used, and a class that cannot be loaded aborts init with a KCFException naming it.
     */
    void initRoutePath(ServletConfig config) {
        String routePath = config.getInitParameter(ROUTE_PATH);
        String[] kvSet = routePath.split(";");
        for (String kv : kvSet) {
            String[] router = kv.split(":");
            try {
                KCFRouter.register(router[0], Class.forName(router[1]));
            } catch (ClassNotFoundException e) {
                throw KCFException.InternalEx(Resources.getString("类", "KCFServlet_0", "bos-dispatcher")
                        + router[1] + Resources.getString("未找到", "KCFServlet_1", "bos-dispatcher"), e);
            }
        }
    }

    // 是否是openApi的接口
    public boolean isOpenApiV2(String url, String contextPath) {
        // True only when the URI starts with the context path plus /kapi/v2. With context path
        // "/ierp", "/ierp/kapi/v2/x" matches but "/kapi/v2/x" does not, and a null argument gives
        // false.
        return url != null && contextPath != null && url.startsWith(contextPath + "/kapi/v2");
    }

    private boolean isAuthApi(String apiUrl) {
        // apiUrl comes from ApiDataUtil.getApiUrl and must be non-null; a /oauth2/ prefix routes
        // the call to the token service and skips ServiceContext creation.
        return apiUrl.startsWith("/oauth2/");
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST share one pipeline; only the HttpMethod passed on to ServiceContext.create
        // and OauthTokenUtil differs.
        doActionWithThreadLimit(req, resp, HttpMethod.Get);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doActionWithThreadLimit(req, resp, HttpMethod.Post);
    }

    /**
     * Trims the requested header names and passes them through StringUtil.replaceInvalidString; a
     * missing header yields an empty value rather than null.
     */
    private String validateHeader(String header) {
        if (header == null) {
            return "";
        }
        return StringUtil.replaceInvalidString(header.trim());
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Preflight replies allow any origin with credentials, echo the requested headers and list
        // ACCESS_CONTROL_ALLOW_METHOD; no body is written.
        String headers = req.getHeader("Access-Control-Request-Headers");
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setHeader("Access-Control-Allow-Headers", validateHeader(headers));
        resp.setHeader("Access-Control-Allow-Credentials", "true");
        resp.setHeader("Access-Control-Allow-Methods", ACCESS_CONTROL_ALLOW_METHOD);
    }

    /**
     * Tags the span only when this thread has a RequestContext. The client is set to api before
     * the topology tag reads it back, and the cqappid header, possibly null, is used as the
     * destination app id.
     */
    private void injectTrace(HttpServletRequest req, TraceSpan traceSpan){
        RequestContext current = RequestContext.get();
        if(null==current){
            return;
        }
        current.setClient("api");
        String destAppId = req.getHeader("cqappid");
        TopologyTagInject.setWebTag(traceSpan.getInnerSpan(),TopologyTagInject.getClient(current.getClient()),destAppId);
        APICallTagInject.setHttpTag(traceSpan.getInnerSpan(),req.getRemoteAddr(),localIp,"http",req.getRequestURI(),destAppId);
    }

    private void doActionWithThreadLimit(HttpServletRequest req, HttpServletResponse resp, HttpMethod method) {
        String url = req.getRequestURI();
        String apiUrl = ApiDataUtil.getApiUrl(req);
        boolean isOpenApiV2 = isOpenApiV2(url, req.getContextPath());
        boolean isAuthApi = isAuthApi(apiUrl);
        // Stays null for v2 and OAuth2 requests, which keeps those requests out of ServiceRuntime
        // and off the ServiceContext failure path.
        ServiceContext ctxApi1 = null;
        // 既不是openApi V2也不是AuthApi时才创建servicecontext
        if (!isOpenApiV2 && !isAuthApi) {
            // Created outside the try so the catch block can still reach it to write a failure.
            ctxApi1 = ServiceContext.create(req, resp, config, method);
        }
        // Try-with-resources closes the span before the catch block runs, so error reporting
        // happens outside it.
        try (TraceSpan traceSpan = Tracer.create("api", req.getRequestURI())) {
            injectTrace(req, traceSpan);
            doAction(req, resp, method, isOpenApiV2, ctxApi1, apiUrl);
        } catch (Throwable ex) {
            try {
                // openApi V2或AuthApi按照openApi 2.0的方式处理异常，否则按照原来的方式处理异常
                if (isOpenApiV2 || isAuthApi) {
                    // With a null context and logging off, this call writes nothing. The v2/OAuth2
                    // response is built by OpenApiExceptionUtil and formatted from the request
                    // content type.
                    handleKCFException(ex, null, false);
                    OpenApiResult result =  OpenApiExceptionUtil.handleException(ex, resp);
                    ResultProcessUtil.processResultHandler(req.getContentType(), result, resp);
                } else {
                    // For v1 the failure goes into the ServiceContext response, with the code
                    // worked out in handleKCFException.
                    handleKCFException(ex, ctxApi1, true);
                    // OOM 检测
                    OpenApiExceptionUtil.outOfMemoryObserver(ex);
                }
            } catch (Exception ex2) {
                // Failures while reporting the original error are only logged, so nothing thrown
                // here escapes the method.
                log.error("OpenAPI-KCFServlet-Exception(errorLog-2):" + ex2.getMessage(), ex2);
            }
        }
    }

    private void doAction(HttpServletRequest req, HttpServletResponse resp, HttpMethod method, boolean isOpenApiV2,
        ServiceContext ctxApi1, String apiUrl) {

        // 如果是AuthApi应该在这里单独处理
        if(isAuthApi(apiUrl)) {
            OauthTokenUtil.accessTokenService(req, resp, method, apiUrl);
            return;
        }

        OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
        OpenApiData openApiData = null;
        Circuitbreaker breakerApi = null;
        Circuitbreaker breakerThird = null;
        Circuitbreaker breakerTenantAccountId = null;
        // The finally block reads these locals to decide which breakers were begun and must be
        // closed.
        boolean isConfigTenantLimit = false;

        // Computed before the try, so it is false whenever the data service is missing.
        boolean limitFlow = isLimitFlow(openApiDataService);

        try {
            // Thrown inside the try so the finally block still runs, with no breakers begun.
            if (openApiDataService == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "An error occurred while getting the OpenApiDataService.");
            }
            //  流控 start
            OpenApiDataServiceFactory.getOpenApiBillService().checkAppBillLicense();

            // 流控：客户端接口流控
            if (isLimitFlowByMc() && !GatewayLimiter.isAllowed()) {
                throw new OpenApiException(ApiErrorCode.HTTP_TOO_MANY_REQUEST, HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode(), "Too many request, Flow Limit is exceed.");
            }

            // 流控：租户+ 账号配置项
            isConfigTenantLimit = isConfigTenantLimit();
            // Each begin() opens a guarded section that ends only when the finally block closes
            // the breaker.
            if (isConfigTenantLimit) {
                String flowLimitTenantResId = ApiDataUtil.getTenantResLimitResId(RequestContext.get().getTenantId(),
                    RequestContext.get().getAccountId());
                breakerTenantAccountId = CircuitbreakerFactory.get("WebRequest", "OpenApi")
                    .withName(flowLimitTenantResId)
                    .begin();
            }

            // 流控：第三方接口流控
            if (limitFlow) {
                // V2 metadata is looked up by the API path alone.
                if (isOpenApiV2) {
                    openApiData = openApiDataService.getOpenApiData(apiUrl);
                } else {
                    //url为版本1时，走这里的逻辑
                    Map<String, String> apiOneParams = KCFRouter.getParams(apiUrl);
                    if(apiOneParams!=null&& ApiServiceType.AI.name().equalsIgnoreCase(apiOneParams.get("apiservicetype"))) {
                        //AI类型的接口跳过第三方和接口流控
                        limitFlow = false;
                        openApiData = null;
                    } else {
                       //在ctx中记录脱敏标志
                        openApiData = openApiDataService.getOpenApiOldData(apiOneParams);
                        if (openApiData!=null){
                            // Stores the desensitize flag as the string true or false in the
                            // context's env vars for v1 execution.
                            ctxApi1.getEnvVars().put("desensitize",openApiData.isDesensitize()+"");
                        }
                    }
                }

                // Both breakers begin only when metadata was found, so an unknown API runs without
                // third-party or per-API limits.
                if (openApiData != null) {
                    // The third-party breaker is named from the account and the calling app id.
                    // The per-API one is named from the account and apiId, so account a1 calling
                    // API 42 uses the id built from (a1, "42").
                    String flowLimitResId = ApiDataUtil.getThirdResLimitResId(RequestContext.get().getAccountId(),
                        ApiUtil.getThirdAppId());
                    breakerThird = CircuitbreakerFactory.get("WebRequest", "OpenApi")
                        .withName(flowLimitResId)
                        .begin();

                    String flowLimitApiResId = ApiDataUtil.getApiResLimitResId(RequestContext.get().getAccountId(),
                        String.valueOf(openApiData.getApiId()));
                    breakerApi = CircuitbreakerFactory.get("WebRequest", "OpenApi")
                        .withName(flowLimitApiResId)
                        .begin();
                }
            }

            //  end 流控

            if (isOpenApiV2) {
                // A fresh OpenApiServlet handles the whole v2 call, including writing the
                // response.
                OpenApiServlet openApiServlet = new OpenApiServlet();
                openApiServlet.doAction(req, resp);
            } else {

                if (ctxApi1 != null) {
                    // Gets the metadata, or null when the lookups were skipped, before the v1
                    // handler runs.
                    ctxApi1.setOpenApiData(openApiData);
                    ServiceRuntime.execute(ctxApi1);
                }
                // Reached only if ServiceRuntime.execute returned normally.
                WebApiLog.writeLogInfo();
            }
        } finally {
            // Each guard repeats the condition under which its breaker was begun. Closing goes
            // through IOUtil.closeQuietly.
            if (isConfigTenantLimit && breakerTenantAccountId != null) {
                IOUtil.closeQuietly(breakerTenantAccountId);
            }

            if (limitFlow && openApiData != null && breakerThird != null) {
                IOUtil.closeQuietly(breakerThird);
            }

            if (limitFlow && openApiData != null && breakerApi != null) {
                IOUtil.closeQuietly(breakerApi);
            }
        }
    }

    /**
     * 是否添加配置项租户+账号的流量控制
     */
    private boolean isConfigTenantLimit() {
        // Needs RequestContext to be set for the current thread, as do the other tenant lookups in
        // this class.
        return OpenSysParamUtil.needCheckTenantFlowLimit(RequestContext.get().getTenantId());
    }

    /**
     * 异常处理
     */
    private void handleKCFException(Throwable ex, ServiceContext ctxApi1, boolean isLogError) {
        // 统一异常处理
        String errMsg = OpenApiExceptionUtil.getExceptionMessage(ex);
        // Defaults to "500". An OpenApiException supplies its own code, and an ArmorException
        // below overrides both with "429".
        String errorCode = String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode());
        if (ex instanceof OpenApiException) {
            errorCode = ((OpenApiException) ex).getCode();
        }
        //  组件中的ArmorException异常处理，转为TOO_MANY_REQUEST
        boolean isArmorEx = ex.getClass() != null // NOSONAR
                && ex.getClass().getCanonicalName() != null // NOSONAR
                && ex.getClass().getCanonicalName().contains("ArmorException"); // NOSONAR

        if (isArmorEx) {
            errorCode = String.valueOf(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode());
            errMsg = "Too many request, Flow Limit is exceed.";
        }
        // 异常信息打印到日志
        if (isLogError) {
            log.error("OpenAPI-Exception(errorLog-1):" + errMsg, ex);
        }
        // ctx中写入失败，并返回异常
        if (ctxApi1 != null && ctxApi1.getResponse() != null) {
            ctxApi1.getResponse().fail(errMsg, errorCode);
            ctxApi1.getResponse().end();
        }
    }

    private boolean isLimitFlow(OpenApiDataService openApiDataService) {
        if (openApiDataService == null) {
            return false;
        }
        // Without a data service no API metadata can be loaded, so limits stay off whatever the
        // governance setting.
        return GovernConfigs.getBreakerEnable();
    }

    private boolean isLimitFlowByMc() {
        // 配置项控制OpenApi流控
        final String tenantLimitCount = McConfigUtil.getPropertyByTenantWithDefault(RequestContext.get().getTenantId(), "limiter.apiGateway.maxCount", "-1");
        int limitCount = -1;
        if (NumberUtils.isDigits(tenantLimitCount)) {
            limitCount = Integer.parseInt(tenantLimitCount);
        }

        return limitCount > 0;
    }

    void notSupport() {
        // Always throws, whatever state the servlet is in.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // HttpServlet's default answers DELETE as not allowed.
        super.doDelete(req, resp);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // HttpServlet's default HEAD calls doGet with a body-discarding response, so HEAD goes
        // through the whole GET pipeline, limits included.
        super.doHead(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // HttpServlet's default answers PUT as not allowed.
        super.doPut(req, resp);
    }

    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // HttpServlet's default echoes the request line and headers back as the TRACE body.
        super.doTrace(req, resp);
    }

    @Override
    protected long getLastModified(HttpServletRequest req) {
        // The default -1 means unknown, so GET is always dispatched to doGet without a conditional
        // check.
        return super.getLastModified(req);
    }
}
