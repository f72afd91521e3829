/*
 * Masks logged requests of desensitized APIs.
 */
package kd.bos.openapi.kcf.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.kcf.core.OpenApiServlet;

public class DesensitizeUtil {

    // each value of a top-level JSON object becomes the mask; other text is returned as it is
    public static String handleRequestDesensitize(String request, OpenApiData openApiData) {
        if (openApiData == null || !openApiData.isDesensitize()) {
            return request;
        }
        try {
            JsonNode node = JacksonUtil.MAPPER.readTree(request);
            if (node instanceof ObjectNode) {
                node.properties().forEach(field -> field.setValue(TextNode.valueOf(OpenApiServlet.MASK)));
                return JacksonUtil.writeValueAsString(node);
            }
        } catch (JsonProcessingException ignored) {
        }
        return request;
    }
}
