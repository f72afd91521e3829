/*
 * The body of a v2, OAuth2 or v1 answer.
 */
package kd.bos.openapi.common.result;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * An immutable answer body: status, error code, message and data. JacksonUtil's mappers read
 * fields directly, so data is written though it has no getter; the root name titles the XML
 * element.
 */
@JsonRootName("OpenApiResult")
public class OpenApiResult {

    private final boolean status;
    private final String errorCode;
    private final String message;
    private final Object data;

    public OpenApiResult(boolean status, String errorCode, String message, Object data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
