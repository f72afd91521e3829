/*
 * JSON text of a value.
 */
package kd.bos.openapi.common.util;

public class OpenJsonUtil {

    public static String toJson(Object value) {
        return JacksonUtil.writeValueAsString(value);
    }
}
