/*
 * The gateway's own failure, with its error code and HTTP status.
 */
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

/**
 * A runtime exception carrying an ApiErrorCode and an HTTP status. The two-argument constructor
 * takes the status from the code; the three-argument one may set another, yet getCode still gives
 * the code's own status, so HTTP_FORBIDDEN gives "403".
 */
public class OpenApiException extends RuntimeException {

    private final ApiErrorCode errorCode;
    private final int httpStatus;

    public OpenApiException(ApiErrorCode errorCode, String message) {
        this(errorCode, errorCode.getHttpStatus(), message);
    }

    public OpenApiException(ApiErrorCode errorCode, int httpStatus, String message) {
        super(message);
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    public String getCode() {
        return errorCode.getCode();
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
