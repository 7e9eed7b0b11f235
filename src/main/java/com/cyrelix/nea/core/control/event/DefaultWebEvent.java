package com.cyrelix.nea.core.control.event;

import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import lombok.AccessLevel;
import lombok.Getter;

/**
 * The request event: a named set of parameters handled by a Command (the parameter "command"
 * names it) in the context of one request.
 * <p>
 * Parameter names are case-insensitive, so "jsonObject" and "JSONOBJECT" are the same parameter
 * (the posted JSON object of the request). Values are kept as they were set: a String, a String[]
 * for multi-valued form fields, a JSONObject/JSONArray, or any Java object passed between commands.
 */
@Getter
public class DefaultWebEvent implements NDSEvent, Cloneable {
	private static final long serialVersionUID = -4791208571530712354L;

	/**
	 * Name of the parameter holding the posted JSON object.
	 */
	public static final String JSON_OBJECT = "jsonObject";

	private String eventName;

	/**
	 * The context is not serialized with the event.
	 */
	private transient EventContext context;

	@Getter(AccessLevel.NONE)
	private TreeMap<String, Object> params = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	public DefaultWebEvent(String eventName, EventContext context) {
		this.eventName = eventName;
		this.context = context;
	}

	public Locale getLocale() {
		return context.getLocale();
	}

	public QuerySession getQuerySession() throws QueryException {
		return context.getQuerySession();
	}

	/**
	 * @return the value as it was set, or null
	 */
	public Object getParameterValue(String name) {
		return params.get(name);
	}

	/**
	 * @param firstValueOnly when true, a multi-valued parameter (array, collection or JSONArray)
	 *          gives its first value, and null when empty
	 */
	public Object getParameterValue(String name, boolean firstValueOnly) {
		Object value = params.get(name);
		if (!firstValueOnly || value == null) {
			return value;
		}
		// String[] is an Object[], so it is covered here too.
		if (value instanceof Object[] || value instanceof Collection || value instanceof JSONArray) {
			String[] values = getParameterValues(name);
			// An empty array, collection or JSONArray gives null.
			return (values == null || values.length == 0) ? null : values[0];
		}
		return value;
	}

	/**
	 * @return the values of the parameter as strings (a single value gives an array of one), or
	 *         null when the parameter is not set
	 */
	public String[] getParameterValues(String name) {
		Object value = params.get(name);
		if (value == null) {
			return null;
		}
		// The stored array itself is returned, so changes to it change the parameter.
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof Object[]) {
			Object[] objs = (Object[]) value;
			String[] ret = new String[objs.length];
			for (int i = 0; i < objs.length; i++) {
				ret[i] = toStringValue(objs[i]);
			}
			return ret;
		}
		if (value instanceof JSONArray) {
			JSONArray ja = (JSONArray) value;
			String[] ret = new String[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				ret[i] = toStringValue(ja.opt(i));
			}
			return ret;
		}
		if (value instanceof Collection) {
			Collection<?> c = (Collection<?>) value;
			String[] ret = new String[c.size()];
			int i = 0;
			for (Object o : c) {
				ret[i++] = toStringValue(o);
			}
			return ret;
		}
		// A single value gives an array of one; JSONObject.NULL gives [null].
		return new String[] { toStringValue(value) };
	}

	private static String toStringValue(Object o) {
		return (o == null || JSONObject.NULL.equals(o)) ? null : o.toString();
	}

	public void setParameter(String name, String value) {
		put(name, value);
	}

	public void setParameter(String name, String[] values) {
		put(name, values);
	}

	public void setParameter(String name, Object[] values) {
		put(name, values);
	}

	public void setParameter(String name, Object value) {
		put(name, value);
	}

	/**
	 * Sets the parameter; a null value removes it.
	 */
	public void put(String name, Object value) {
		// A parameter can never hold null; setting null removes it, so getParameterValue then
		// answers null.
		if (value == null) {
			params.remove(name);
		} else {
			params.put(name, value);
		}
	}

	/**
	 * @return the posted JSON object of the request (parameter "jsonObject"), or null
	 */
	public JSONObject getJSONObject() {
		Object o = params.get(JSON_OBJECT);
		// A non-JSONObject value is parsed again on every call, so changes to the returned object
		// are not kept in the event.
		if (o == null || o instanceof JSONObject) {
			return (JSONObject) o;
		}
		return new JSONObject(o.toString());
	}

	/**
	 * Replaces the session variables ($AD_CLIENT_ID$, ...) in s with the values of the
	 * event's query session.
	 */
	public String getStringWithNoVariables(String s) throws QueryException {
		// Text without '$' needs no query session.
		if (s == null || s.indexOf('$') < 0) {
			return s;
		}
		return QueryUtils.replaceVariables(s, getQuerySession());
	}

	/**
	 * A copy with its own parameter set (the values themselves are shared) and the same context.
	 */
	@Override
	public Object clone() {
		try {
			DefaultWebEvent e = (DefaultWebEvent) super.clone();
			// The copy gets its own map so that setting or removing its parameters leaves the
			// original alone.
			e.params = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			e.params.putAll(this.params);
			return e;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The event name and its parameters as "name {"p1":"v1","p2":["a","b"],...}", names in
	 * alphabetic order and the posted JSON object last.
	 */
	public String toDetailString() {
		StringBuilder sb = new StringBuilder(String.valueOf(eventName)).append(" {");
		boolean first = true;
		Object jo = null;
		for (Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			// The posted JSON object is matched ignoring case and written last, after the other
			// parameters.
			if (JSON_OBJECT.equalsIgnoreCase(entry.getKey())) {
				jo = entry.getValue();
				continue;
			}
			if (!first) {
				sb.append(",");
			}
			first = false;
			appendParam(sb, entry.getKey(), entry.getValue());
		}
		if (jo != null) {
			if (!first) {
				sb.append(",");
			}
			appendParam(sb, JSON_OBJECT, jo);
		}
		return sb.append("}").toString();
	}

	private void appendParam(StringBuilder sb, String name, Object value) {
		sb.append(JSONObject.quote(name)).append(":");
		if (value instanceof JSONObject || value instanceof JSONArray) {
			sb.append(value.toString());
		} else if (value instanceof Object[] || value instanceof Collection) {
			// Arrays and collections are written as JSON arrays of their string values.
			sb.append(new JSONArray(getParameterValues(name)).toString());
		} else {
			sb.append(JSONObject.quote(String.valueOf(value)));
		}
	}
}
