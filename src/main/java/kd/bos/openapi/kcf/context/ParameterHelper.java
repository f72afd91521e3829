/*
 * Reads a v2 call's query and JSON or XML body into its context.
 */
package kd.bos.openapi.kcf.context;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

/**
 * Builds a v2 call's parameter map in the bound OpenApiContext: query and form parameters first,
 * then a JSON or XML body's keys, which overwrite same-named ones. The raw body is kept as the
 * input parameter.
 */
public class ParameterHelper {

    public static void processParameter() {
        HttpServletRequest req = OpenApiContext.getRequest();
        Map<String, Object> params = new LinkedHashMap<>();
        // Only the first value of each parameter is kept: ?a=1&a=2 gives a=1.
        req.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
        String body = ApiStreamUtil.readBody(req);
        if (!StringUtil.isEmpty(body)) {
            // String.valueOf turns a missing Content-Type into "null", so such a body is read as
            // JSON.
            boolean xml = String.valueOf(req.getContentType()).toLowerCase().contains("xml");
            params.putAll(JacksonUtil.readMap(xml ? JacksonUtil.XML : JacksonUtil.MAPPER, body));
            OpenApiContext.setInputParameter(body);
        }
        OpenApiContext.getContext().setRequestParameter(params);
    }

    public static Map<String, Object> getRequestParameter() {
        return OpenApiContext.getContext().getRequestParameter();
    }
}
