/*
 * Turns a parsed template into JDBC SQL and its bind values, reading every value from the
 * SqlContext at each call. texts holds one more element than mappings: texts[0], parameter 0,
 * texts[1], and so on. getSql and getParameterValues both expand multiple parameters through
 * getValues, so placeholders and values line up while the context stays unchanged between the two
 * calls. rawValue prefers the context value over the template default, and convert coerces it by
 * the mapping's type.
 */
package com.cyrelix.nea.core.sqlbuilder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The SQL of a template with JDBC placeholders, and the values to bind. Values are read from the
 * {@link SqlContext} at each call, so one BoundSql can be bound again after the context changed.
 * A parameter marked multiple takes as many placeholders as it has values (a collection, an array,
 * a JSONArray or a comma separated string), one when it has none.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class BoundSql {

	private final List<String> texts;
	private final List<ParameterMapping> mappings;
	private final SqlContext context;

	public String getSql() {
		StringBuilder sb = new StringBuilder(texts.get(0));
		for (int i = 0; i < mappings.size(); i++) {
			ParameterMapping pm = mappings.get(i);
			// With ids=[1,2] this writes "?,?". An empty or missing value still gets one "?" so
			// the SQL stays valid.
			int cnt = pm.isMultiple() ? Math.max(1, getValues(pm).size()) : 1;
			for (int j = 0; j < cnt; j++) {
				if (j > 0) {
					sb.append(',');
				}
				sb.append('?');
			}
			sb.append(texts.get(i + 1));
		}
		return sb.toString();
	}

	public List<ParameterMapping> getParameterMappings() {
		return Collections.unmodifiableList(mappings);
	}

	public Object[] getParameterValues() {
		ArrayList<Object> ret = new ArrayList<>();
		for (ParameterMapping pm : mappings) {
			if (pm.isMultiple()) {
				List<Object> values = getValues(pm);
				// Binds null to the single placeholder that getSql writes for an empty multiple
				// value, keeping the count of values equal to the count of placeholders.
				if (values.isEmpty()) {
					ret.add(null);
				} else {
					ret.addAll(values);
				}
			} else {
				ret.add(convert(rawValue(pm), pm.getType()));
			}
		}
		return ret.toArray();
	}

	private Object rawValue(ParameterMapping pm) {
		Object v = context.getValue(pm.getProperty());
		// A null from the context falls back to the template default, which is a String until
		// convert runs.
		if (v == null) {
			v = pm.getValue();
		}
		return v;
	}

	private List<Object> getValues(ParameterMapping pm) {
		Object v = rawValue(pm);
		ArrayList<Object> ret = new ArrayList<>();
		if (v == null) {
			return ret;
		}
		if (v instanceof Collection) {
			ret.addAll((Collection<?>) v);
		} else if (v instanceof JSONArray) {
			JSONArray ja = (JSONArray) v;
			for (int i = 0; i < ja.length(); i++) {
				ret.add(ja.opt(i));
			}
		} else if (v.getClass().isArray()) {
			int len = Array.getLength(v);
			for (int i = 0; i < len; i++) {
				ret.add(Array.get(v, i));
			}
		} else if (v instanceof String) {
			// "1, 2,,3" gives ["1","2","3"]. Blank pieces are dropped, so "" or " , " gives no
			// values.
			for (String s : ((String) v).split(",")) {
				if (s.trim().length() > 0) {
					ret.add(s.trim());
				}
			}
		} else {
			ret.add(v);
		}
		// Each element is converted by type, so "1" with type int becomes Integer 1.
		for (int i = 0; i < ret.size(); i++) {
			ret.set(i, convert(ret.get(i), pm.getType()));
		}
		return ret;
	}

	private static Object convert(Object v, String type) {
		// A JSONArray passes through unconverted, and JSONObject.NULL becomes a real null.
		if (v == null || type == null || JSONArray.class.isInstance(v)) {
			return v;
		}
		if (org.json.JSONObject.NULL.equals(v)) {
			return null;
		}
		switch (type) {
		case "int":
		case "integer":
			if (v instanceof Number) {
				return ((Number) v).intValue();
			}
			// Non-numbers are parsed from trimmed text, so "abc" throws NumberFormatException.
			return Integer.valueOf(v.toString().trim());
		case "long":
			if (v instanceof Number) {
				return ((Number) v).longValue();
			}
			return Long.valueOf(v.toString().trim());
		case "number":
		case "double":
		case "float":
		case "decimal":
			if (v instanceof BigDecimal) {
				return v;
			}
			// Every decimal type, float and double included, becomes a BigDecimal: " 2.50" gives
			// 2.50.
			return new BigDecimal(v.toString().trim());
		case "string":
		case "str":
		case "varchar":
			return v.toString();
		case "date":
		case "datetime":
			// Any Date that is not already a Timestamp, java.sql.Date included, becomes a
			// Timestamp of the same millisecond; strings are left as they are.
			if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
				return new java.sql.Timestamp(((java.util.Date) v).getTime());
			}
			return v;
		default:
			return v;
		}
	}
}
