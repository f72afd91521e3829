/*
 * Request bodies and the v2 response status.
 */
package kd.bos.openapi.kcf.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;

import kd.bos.openapi.kcf.context.OpenApiContext;

public class ApiStreamUtil {

    /**
     * Needs a bound v2 context, since the response is taken from it.
     */
    public static void sendStatus(int status) {
        OpenApiContext.getResponse().setStatus(status);
    }

    // its size goes to the stat log
    public static String readBody(HttpServletRequest req) {
        try {
            // Reads the whole body into memory and consumes the stream, so a later read of the
            // same request finds nothing left.
            byte[] body = req.getInputStream().readAllBytes();
            if (OpenApiContext.getContext() != null) {
                OpenApiContext.getBeaconDataMap().put("requestSize", (long) body.length);
            }
            String charset = req.getCharacterEncoding();
            // Decodes with the request's declared encoding, or UTF-8 when none is declared. An
            // unsupported name throws UnsupportedEncodingException, which is an IOException and is
            // rethrown unchecked.
            return new String(body, charset == null ? "UTF-8" : charset);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
