package com.cyrelix.nea.core.util;

import com.cyrelix.nea.util.Tools;

import javax.servlet.http.HttpServletRequest;

/**
 * Values of a request given either as request attribute (set by a forwarding servlet) or as
 * parameter.
 */
public class ParamUtils {

	/**
	 * @return the request attribute name, else the parameter name, else null
	 */
	public static String getAttributeOrParameter(HttpServletRequest request, String name) {
		// The attribute wins over a parameter of the same name. A non-String attribute is turned
		// into text with toString().
		Object value = request.getAttribute(name);
		if (value != null) {
			return value.toString();
		}
		return request.getParameter(name);
	}

	/**
	 * @return the request attribute or parameter name as int, defaultValue when missing or not a
	 *         number
	 */
	public static int getIntAttributeOrParameter(HttpServletRequest request, String name, int defaultValue) {
		return Tools.getInt(getAttributeOrParameter(request, name), defaultValue);
	}
}
