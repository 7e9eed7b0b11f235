// Replaces the maker's messaging library type cn.lannolin.messaging.utils.JsonUtil, written from the callers.
package cn.lannolin.messaging.utils;

import cn.lannolin.messaging.exception.MessagingSupportException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON of the messaging support (Jackson).
 */
public class JsonUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    public static String writeValueAsString(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new MessagingSupportException(e.getMessage(), e);
        }
    }
}
