/*
 * Every helper goes through one static ObjectMapper, so all calls share one configuration.
 * parseList and parseMap build a generic List or Map type at run time from the element or key and
 * value classes, because a plain Class cannot carry type arguments. Each Jackson processing error
 * is rethrown unchecked, with the original as its cause.
 */
package com.cyrelix.common.util.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;
import java.util.Map;

/**
 * Jackson based JSON conversion. Parsing blank text gives null; malformed JSON gives an
 * IllegalArgumentException.
 */
public class JsonUtils {

    /**
     * Unknown JSON fields are skipped instead of failing, so text with extra properties still
     * parses into a class that lacks them. An ObjectMapper is thread-safe once configured, so
     * every call can share this one.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Fail to write json: " + e.getMessage(), e);
        }
    }

    public static <T> T parse(String json, Class<T> clazz) {
        if (isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Fail to parse json: " + e.getMessage(), e);
        }
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        if (isBlank(json)) {
            return null;
        }
        try {
            // For example, clazz User.class gives the type List<User>, so elements come back as
            // User objects rather than as generic maps.
            return MAPPER.readValue(json, TypeFactory.defaultInstance().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Fail to parse json: " + e.getMessage(), e);
        }
    }

    public static <K, V> Map<K, V> parseMap(String json, Class<K> keyClass, Class<V> valueClass) {
        if (isBlank(json)) {
            return null;
        }
        try {
            // For example, String.class and Integer.class give Map<String, Integer>; each JSON
            // field name is converted to keyClass.
            return MAPPER.readValue(json, TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Fail to parse json: " + e.getMessage(), e);
        }
    }

    private static boolean isBlank(String s) {
        // Trimming first means text such as "  " counts as blank, so the parse methods return null
        // instead of passing it to Jackson.
        return s == null || s.trim().isEmpty();
    }
}
