/*
 * Writes OpenApiResults as JSON or XML, in the call's charset.
 */
package kd.bos.openapi.kcf.result;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;

public class ResultProcessUtil {

    public static void processResultHandler(String contentType, OpenApiResult result, HttpServletResponse resp) {
        // Any content type that contains xml, such as text/xml or application/xml, picks the XML
        // mapper. A request with no content type gets JSON.
        boolean xml = contentType != null && contentType.toLowerCase().contains("xml");
        // When no call context is bound, the default charset is used and neither the output text
        // nor the response size is recorded.
        boolean inV2Call = OpenApiContext.getContext() != null;
        // Charset.forName below throws for an unknown or null name, so an API's accept charset
        // must be a valid name.
        String charset = inV2Call && OpenApiContext.getOpenApiData() != null ? OpenApiContext.getOpenApiData().getAcceptCharset() : "UTF-8";
        String text = JacksonUtil.writeValueAsString(xml ? JacksonUtil.XML : JacksonUtil.MAPPER, result);
        // The bytes are encoded before writing, so responseSize counts bytes, not characters. A
        // character that takes two bytes in the charset counts as 2.
        byte[] bytes = text.getBytes(Charset.forName(charset));
        if (inV2Call) {
            OpenApiContext.setOutputParameter(text);
            OpenApiContext.getBeaconDataMap().put("responseSize", (long) bytes.length);
        }
        resp.setContentType((xml ? "application/xml" : "application/json") + ";charset=" + charset);
        try {
            // The body goes out through the output stream. Under the servlet rules, this throws
            // IllegalStateException if getWriter was already used on this response.
            resp.getOutputStream().write(bytes);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void processException() {
        // The exception must already be stored in the context. handleException also sets the HTTP
        // status on the response before the body is written.
        OpenApiResult result = OpenApiExceptionUtil.handleException(OpenApiContext.getContext().getException(), OpenApiContext.getResponse());
        OpenApiContext.setResult(result);
        processResultHandler(OpenApiContext.getRequest().getContentType(), result, OpenApiContext.getResponse());
    }
}
