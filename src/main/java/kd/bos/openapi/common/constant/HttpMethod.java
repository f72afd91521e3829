/*
 * The HTTP method an API accepts; ALL accepts any.
 */
package kd.bos.openapi.common.constant;

public enum HttpMethod {
    GET, POST, ALL;

    public String getName() {
        return name();
    }
}
