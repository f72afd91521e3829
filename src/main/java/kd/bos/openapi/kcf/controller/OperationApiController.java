/*
 * Runs an OPERATION API on its business object.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.servicehelper.OperationServiceHelper;

/**
 * Calls the platform operation named by the API on the API's business object, with the parsed
 * request parameters as its arguments.
 */
public class OperationApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
        OpenApiData api = OpenApiContext.getOpenApiData();
        // The operation name, the business object and the parameters all come from the bound call
        // context. Whatever executeOperate returns is wrapped with ApiServiceData.ok, whatever it
        // contains.
        return ApiServiceData.ok(OperationServiceHelper.executeOperate(api.getOperation(), api.getBizObject(), ParameterHelper.getRequestParameter()));
    }
}
