package com.cyrelix.nea.core.util;

import com.cyrelix.nea.util.Validator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reading and writing the cookies of the portal.
 */
public class CookieKeys {

	/**
	 * @return the cookie named name sent with request, null when there is none
	 */
	public static Cookie getCookieObj(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		// getCookies() gives null when the request carries no cookie.
		if (cookies == null || name == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// The first cookie with the name wins. Others of the same name, e.g. set for other
			// paths, are never returned.
			if (name.equals(cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}

	/**
	 * Adds cookie to response, keeping its max age; secure when the request is.
	 */
	public static void addCookie(HttpServletRequest request, HttpServletResponse response, Cookie cookie) {
		// A cookie added while serving an https request is marked secure and won't be sent back
		// over plain http.
		addCookie(request, response, cookie, request.isSecure(), cookie.getMaxAge());
	}

	/**
	 * Adds cookie to response with path "/" when it has none, and the domain of
	 * {@link #getDomain(HttpServletRequest)} when it has none.
	 * 
	 * @param secure send the cookie only over https
	 * @param maxAge seconds the cookie lives, 0 deletes it, negative for the browser session
	 */
	public static void addCookie(HttpServletRequest request, HttpServletResponse response, Cookie cookie,
			boolean secure, int maxAge) {
		// Without a path the browser scopes the cookie to the folder of the request URL, and other
		// pages would not see it.
		if (Validator.isNull(cookie.getPath())) {
			cookie.setPath("/");
		}
		if (Validator.isNull(cookie.getDomain())) {
			String domain = getDomain(request);
			if (Validator.isNotNull(domain)) {
				cookie.setDomain(domain);
			}
		}
		// Any secure flag or max age already on the cookie is overwritten. To delete a cookie,
		// pass maxAge 0 with the path and domain it was set with.
		cookie.setSecure(secure);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * @return domain of the portal cookies (nea.properties cookie.domain), null for the host of the
	 *         request
	 */
	public static String getDomain(HttpServletRequest request) {
		String domain = ConfigValues.get("cookie.domain");
		// An empty cookie.domain is taken as unset: no Domain attribute is written, so the browser
		// uses the request host.
		return Validator.isNull(domain) ? null : domain;
	}

	/**
	 * When cookie.test_support is set, a request carrying no cookie at all is taken as coming from a
	 * client without cookies.
	 */
	public static void validateSupportCookie(HttpServletRequest request) throws CookieNotSupportedException {
		if (!ConfigValues.get("cookie.test_support", false)) {
			return;
		}
		Cookie[] cookies = request.getCookies();
		// An empty array counts as no cookie, the same as null.
		if (cookies == null || cookies.length == 0) {
			throw new CookieNotSupportedException("No cookie in request");
		}
	}
}
