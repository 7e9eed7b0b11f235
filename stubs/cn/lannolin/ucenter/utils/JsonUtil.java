// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.utils.JsonUtil, written from the callers.
package cn.lannolin.ucenter.utils;

import cn.lannolin.ucenter.exception.UCenterException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * JSON of the user centre (Jackson): unknown properties are ignored, dates are epoch milliseconds.
 * Failures are thrown as UCenterException 999999.
 */
public class JsonUtil {

    private static final ObjectMapper OBJECT_MAPPER = generateObjectMapper();

    private JsonUtil() {
    }

    public static ObjectMapper generateObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }

    public static String writeValueAsString(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            UCenterException.throwException("999999", e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the value read from the JSON text; null for the text "null"
     */
    public static <T> T readValue(String content, Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(content, clazz);
        } catch (JsonProcessingException e) {
            UCenterException.throwException("999999", e.getMessage(), e);
            return null;
        }
    }

    public static <T> List<T> readValueToList(Class<T> clazz, String content) {
        try {
            return OBJECT_MAPPER.readValue(content, OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            UCenterException.throwException("999999", e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return whether the text is a JSON object; false for arrays, other values and invalid JSON
     */
    public static boolean isObject(String content) {
        if (content == null) {
            return false;
        }
        try {
            JsonNode jsonNode = OBJECT_MAPPER.readTree(content);
            return jsonNode != null && jsonNode.isObject();
        } catch (JsonProcessingException e) {
            return false;
        }
    }
}
