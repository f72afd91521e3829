/*
 * HTTP statuses the gateway answers with.
 */
package kd.bos.openapi.common.constant;

/**
 * Each status carries its numeric code for getStatusCode, so TOO_MANY_REQUESTS_429 gives 429.
 */
public enum HttpStatus {
    NOT_FOUND(404),
    NOT_ALLOWED(405),
    TOO_MANY_REQUESTS_429(429),
    INTERNAL_SERVER_ERROR(500);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
