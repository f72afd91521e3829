/*
 * The JSON and XML mappers; both use fields, so models need no getters.
 */
package kd.bos.openapi.common.util;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Holds one JSON and one XML mapper, both set to see fields of any visibility and shared by all
 * callers. Writing wraps a JsonProcessingException in IllegalStateException; reading a map turns
 * any parse failure into a 400 OpenApiException carrying Jackson's message without its location.
 */
public class JacksonUtil {

    public static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
    public static final ObjectMapper XML = new XmlMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    public static String writeValueAsString(Object value) {
        return writeValueAsString(MAPPER, value);
    }

    public static String writeValueAsString(ObjectMapper mapper, Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            // Turns the checked exception into an unchecked one, so callers need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    // a request body that is not an object is a bad request
    public static Map<String, Object> readMap(ObjectMapper mapper, String text) {
        try {
            // The target type is inferred as Map<String, Object>, so a body such as [1,2] or "x"
            // fails to map and is answered as a bad request.
            return mapper.readValue(text, new TypeReference<>() { });
        } catch (JsonProcessingException ex) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "Invalid request body: " + ex.getOriginalMessage());
        }
    }
}
