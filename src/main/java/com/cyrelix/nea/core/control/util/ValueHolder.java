package com.cyrelix.nea.core.control.util;

import com.cyrelix.nea.util.Tools;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of a Command: named values such as
 * <ul>
 * <li>code - 0 (or "0") when done, otherwise an error code</li>
 * <li>message - the text for the user, may hold @key@ tokens for translation</li>
 * <li>restResult - a JSONObject whose members are handed to REST/JSON clients</li>
 * <li>data, objectid, next-screen, UpdateModelList, user, ...</li>
 * </ul>
 */
public class ValueHolder implements Serializable {
	private static final long serialVersionUID = 2684516732840021736L;

	/**
	 * Insertion order is kept for toString.
	 */
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public ValueHolder() {
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}

	/**
	 * @return true when no code is set or the code is 0
	 */
	public boolean isOK() {
		Object code = values.get("code");
		// A null code counts as success, as does 0 or "0"; any other code is a failure.
		return code == null || Tools.getInt(code, -1) == 0;
	}

	/**
	 * All values as a JSONObject: JSON values, strings, numbers and booleans as they are,
	 * collections and arrays as JSONArray, maps as JSONObject, other objects as their string.
	 */
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			jo.put(entry.getKey(), toJSONValue(entry.getValue()));
		}
		return jo;
	}

	private static Object toJSONValue(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
				|| value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Collection) {
			JSONArray ja = new JSONArray();
			for (Object o : (Collection<?>) value) {
				ja.put(toJSONValue(o));
			}
			return ja;
		}
		// Primitive arrays such as int[] are not Object[], so they fall through to toString.
		if (value instanceof Object[]) {
			JSONArray ja = new JSONArray();
			for (Object o : (Object[]) value) {
				ja.put(toJSONValue(o));
			}
			return ja;
		}
		if (value instanceof Map) {
			JSONObject jo = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys become strings, so 1 and "1" collide and the later entry wins; a null key
				// becomes "null".
				jo.put(String.valueOf(e.getKey()), toJSONValue(e.getValue()));
			}
			return jo;
		}
		// Any unknown type is sent as its string form, so it reaches the client as text, not a
		// structure.
		return value.toString();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
