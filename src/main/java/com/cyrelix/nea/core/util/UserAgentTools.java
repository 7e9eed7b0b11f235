package com.cyrelix.nea.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Browser and operating system named in a User-Agent header.
 */
public class UserAgentTools {

	/**
	 * {name, regex whose group 1 is the version}; the first that matches wins, so Edge and Opera
	 * come before Chrome, and Chrome before Safari.
	 */
	private static final String[][] BROWSERS = {
			{ "WeChat", "MicroMessenger/([\\d.]+)" },
			{ "Edge", "Edg(?:e|A|iOS)?/([\\d.]+)" },
			{ "Opera", "(?:OPR|Opera)/([\\d.]+)" },
			{ "Firefox", "Firefox/([\\d.]+)" },
			{ "Chrome", "(?:Chrome|CriOS)/([\\d.]+)" },
			{ "Safari", "Version/([\\d.]+).*Safari/" },
			{ "IE", "MSIE ([\\d.]+)" },
			{ "IE", "Trident/.*rv:([\\d.]+)" } };

	private static final String[][] SYSTEMS = {
			{ "Windows", "Windows NT ([\\d.]+)" },
			{ "Android", "Android ([\\d.]+)" },
			{ "iOS", "(?:iPhone|iPad|iPod).*? OS ([\\d_]+)" },
			{ "Mac OS X", "Mac OS X ([\\d_.]+)" },
			{ "Linux", "Linux()" } };

	/**
	 * @return {name, version, "name version"}, e.g. {"Chrome", "120.0.0.0", "Chrome 120.0.0.0"}, or
	 *         null when not known
	 */
	public static String[] getBrowser(String userAgent) {
		return find(userAgent, BROWSERS);
	}

	/**
	 * @return {name, version, "name version"}, e.g. {"Windows", "10.0", "Windows 10.0"}, or null when
	 *         not known
	 */
	public static String[] getOS(String userAgent) {
		return find(userAgent, SYSTEMS);
	}

	private static String[] find(String userAgent, String[][] patterns) {
		if (userAgent == null) {
			return null;
		}
		for (String[] p : patterns) {
			Matcher m = Pattern.compile(p[1]).matcher(userAgent);
			if (m.find()) {
				String version = m.group(1).replace('_', '.');
				String full = version.isEmpty() ? p[0] : p[0] + " " + version;
				return new String[] { p[0], version, full };
			}
		}
		return null;
	}
}
