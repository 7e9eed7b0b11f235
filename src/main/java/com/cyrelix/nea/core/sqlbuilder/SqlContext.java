package com.cyrelix.nea.core.sqlbuilder;

import com.cyrelix.nea.core.query.QuerySession;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the values of template parameters come from: the parameters added here first, then the
 * attributes of the query session. Values are looked up each time they are needed, so a session
 * attribute changed after parsing is seen by the next {@link BoundSql#getParameterValues()}.
 */
public class SqlContext {

	private final Map<String, Object> parameters = new HashMap<>();
	private QuerySession querySession;

	public SqlContext() {
	}

	public void addParameters(Map<String, Object> params) {
		if (params != null) {
			// A later call overwrites keys of the same name.
			parameters.putAll(params);
		}
	}

	public void setQuerySession(QuerySession querySession) {
		this.querySession = querySession;
	}

	/**
	 * Exact name first, then a case-insensitive match, then the session attribute (name as is, then
	 * upper and lower case). Null when nothing holds the name.
	 */
	Object getValue(String name) {
		// containsKey, not a null check: a parameter added with a null value gives null and never
		// falls back to the session.
		if (parameters.containsKey(name)) {
			return parameters.get(name);
		}
		// If several keys differ only in case, HashMap order decides which one is taken.
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		// The session is asked only when no parameter matched.
		if (querySession != null) {
			Object v = querySession.getAttribute(name);
			if (v == null) {
				v = querySession.getAttribute(name.toUpperCase());
			}
			if (v == null) {
				v = querySession.getAttribute(name.toLowerCase());
			}
			return v;
		}
		return null;
	}
}
