package com.cyrelix.nea.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Key/value pairs kept in the order they were put, readable by index.
 */
public class PairTable implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * keys and values always stay the same length; index i of each list forms one pair.
	 */
	private final List<Object> keys = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public PairTable() {
	}

	/**
	 * Adds the pair, or replaces the value when key is already there (keeping its position).
	 */
	public void put(Object key, Object value) {
		// Linear equals search, so put costs O(n). Example: put(a,1), put(b,2), put(a,3) gives
		// a=3, b=2 in that order.
		int idx = keys.indexOf(key);
		if (idx >= 0) {
			values.set(idx, value);
		} else {
			keys.add(key);
			values.add(value);
		}
	}

	public int size() {
		return keys.size();
	}

	public Object getKey(int index) {
		return keys.get(index);
	}

	public Object getValue(int index) {
		return values.get(index);
	}

	/**
	 * @param prefix put before each key
	 * @return "prefixkey1=value1&amp;prefixkey2=value2", keys and values URL encoded (UTF-8)
	 */
	public String toURLQueryString(String prefix) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) {
					sb.append('&');
				}
				Object v = values.get(i);
				// URLEncoder turns spaces into '+'; a null value gives "key=", and a null prefix
				// adds nothing.
				sb.append(URLEncoder.encode((prefix == null ? "" : prefix) + keys.get(i), "UTF-8")).append('=')
						.append(v == null ? "" : URLEncoder.encode(v.toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new NDSRuntimeException("UTF-8 not supported", e);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(keys.get(i)).append('=').append(values.get(i));
		}
		return sb.append('}').toString();
	}
}
