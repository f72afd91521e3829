/*
 * Runs an AI API on the AI service, for the API's model.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.ai.AiServiceHelper;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;

/**
 * Turns the parsed request parameters into JSON text, sends it with the API's aiModel to
 * AiServiceHelper.chat, and returns the reply as a successful ApiServiceData. ParameterHelper must
 * have run first, since the stored parameters are read.
 */
public class AIApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        String text = OpenJsonUtil.toJson(ParameterHelper.getRequestParameter());
        return ApiServiceData.ok(AiServiceHelper.chat(OpenApiContext.getOpenApiData().getAiModel(), text));
    }
}
