/*
 * Example platform service for v1 calls.
 */
package kd.bos.openapi.demo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kcf.KCFService;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.router.KCFRouter;
import kd.bos.openapi.common.util.ApiDataUtil;

public class DemoV1Service implements KCFService {

    @Override
    public Object execute(ServiceContext ctx) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("route", KCFRouter.getParams(ApiDataUtil.getApiUrl(ctx.getRequest())));
        answer.put("params", ctx.getRequest().getParameterMap());
        answer.put("desensitize", ctx.getEnvVars().get("desensitize"));
        return answer;
    }
}
