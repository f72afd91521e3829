/*
 * Closes resources quietly.
 */
package kd.bos.openapi.common.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes the resource and ignores any IOException from close; the argument must not be null.
 */
public class IOUtil {

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
