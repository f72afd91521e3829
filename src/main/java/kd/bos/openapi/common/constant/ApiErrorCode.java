/*
 * Error codes; each code is its HTTP status as a string.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    HTTP_BAD_REQUEST(400),
    HTTP_FORBIDDEN(403),
    HTTP_NOT_FOUND(404),
    HTTP_NOT_ALLOWED(405),
    HTTP_TOO_MANY_REQUEST(429),
    HTTP_INTERNAL_ERROR(500);

    private final int httpStatus;

    ApiErrorCode(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getCode() {
        return String.valueOf(httpStatus);
    }
}
