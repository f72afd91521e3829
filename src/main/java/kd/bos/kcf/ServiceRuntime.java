/*
 * Runs a v1 call through the service of its route.
 */
package kd.bos.kcf;

import kd.bos.kcf.router.KCFRouter;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;

/**
 * Looks up the request url's class in KCFRouter, answers with a new instance of it as a success,
 * ends the response and logs the elapsed time. No route gives a 404 OpenApiException; a class that
 * cannot be built gives KCFException.
 */
public class ServiceRuntime {

    public static void execute(ServiceContext ctx) {
        long start = System.currentTimeMillis();
        String apiUrl = ApiDataUtil.getApiUrl(ctx.getRequest());
        Class<?> serviceClass = KCFRouter.getServiceClass(apiUrl);
        if (serviceClass == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, "No v1 service for url " + apiUrl);
        }
        try {
            ctx.getResponse().success(((KCFService) serviceClass.getDeclaredConstructor().newInstance()).execute(ctx));
        } catch (ReflectiveOperationException ex) {
            throw KCFException.InternalEx("Cannot create " + serviceClass.getName(), ex);
        }
        // Reached only when the service returned; if it throws, the response is not ended and
        // nothing is recorded.
        ctx.getResponse().end();
        WebApiLog.record(apiUrl, System.currentTimeMillis() - start);
    }
}
