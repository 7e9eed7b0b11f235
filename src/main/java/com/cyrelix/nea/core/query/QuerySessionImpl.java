/*
 * Keeps one session as an id plus an insertion-ordered, synchronized attribute map, and Jackson
 * writes both fields as JSON under "id" and "attributes".
 */
package com.cyrelix.nea.core.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class QuerySessionImpl implements QuerySession, Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("attributes")
	private Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<>());

	public QuerySessionImpl() {
		// Without an id, each session gets a fresh random UUID.
		this(UUID.randomUUID().toString());
	}

	public QuerySessionImpl(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Kept out of JSON because the names are already written as the keys of "attributes".
	 */
	@JsonIgnore
	@Override
	public Enumeration<String> getAttributeNames() {
		// Copying the keys under the map's own lock keeps other threads from changing it mid-copy,
		// so the enumeration never sees later changes.
		synchronized (attributes) {
			return Collections.enumeration(new java.util.ArrayList<>(attributes.keySet()));
		}
	}

	/**
	 * A null value removes the attribute.
	 */
	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public String toString() {
		return "QuerySession(" + id + ")" + attributes;
	}
}
