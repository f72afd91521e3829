/*
 * What a controller or a plugin answers.
 */
package kd.bos.openapi.api.result;

import kd.bos.openapi.common.result.OpenApiResult;

/**
 * An OpenApiResult typed by its data; the constructor reorders its arguments into OpenApiResult's
 * order, and ok answers status true, code "0" and no message.
 */
public class ApiServiceData<T> extends OpenApiResult {

    public ApiServiceData(boolean success, T data, String message, String errorCode) {
        super(success, errorCode, message, data);
    }

    public static <T> ApiServiceData<T> ok(T data) {
        return new ApiServiceData<>(true, data, null, "0");
    }
}
