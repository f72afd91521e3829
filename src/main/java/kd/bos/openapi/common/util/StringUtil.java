/*
 * String helpers.
 */
package kd.bos.openapi.common.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // drops CR and LF, so that an echoed value cannot split a response header
    public static String replaceInvalidString(String value) {
        return value.replace("\r", "").replace("\n", "");
    }
}
