/*
 * Passes every parameter value read through getParameter, getParameterValues or getParameterMap
 * through XssUtil.xssEncode; parameter names are left as they are.
 */
package com.cyrelix.nea.core.control.web.filter;

import com.cyrelix.nea.core.control.web.filter.util.XssUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Form (urlencoded or multipart) request whose parameter values have the HTML special characters
 * replaced by their full-width forms (XssUtil.xssEncode)
 */
public class XSSNormalRequestWrapper extends HttpServletRequestWrapper {

	public XSSNormalRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return XssUtil.xssEncode(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		return encode(super.getParameterValues(name));
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A new map is built on each call in the wrapped map's order, and the wrapped request's
		// own map is left untouched.
		Map<String, String[]> map = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> e : super.getParameterMap().entrySet()) {
			map.put(e.getKey(), encode(e.getValue()));
		}
		return map;
	}

	private static String[] encode(String[] values) {
		// An absent parameter stays null instead of becoming an empty array.
		if (values == null) {
			return null;
		}
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			ret[i] = XssUtil.xssEncode(values[i]);
		}
		return ret;
	}
}
