package com.cyrelix.nea.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Browser and operating system named in a User-Agent header.
 */
public class UserAgentTools {

	/**
	 * A name and the compiled regex whose group 1 is the version
	 */
	private record Rule(String name, Pattern pattern) {
		/**
		 * Each regex is compiled once, when the rule arrays are built.
		 */
		Rule(String name, String regex) {
			this(name, Pattern.compile(regex));
		}
	}

	/**
	 * Tried in order, the first that matches wins, so Edge and Opera
	 * come before Chrome, and Chrome before Safari.
	 */
	private static final Rule[] BROWSERS = {
			new Rule("WeChat", "MicroMessenger/([\\d.]+)"),
			new Rule("Edge", "Edg(?:e|A|iOS)?/([\\d.]+)"),
			new Rule("Opera", "(?:OPR|Opera)/([\\d.]+)"),
			new Rule("Firefox", "Firefox/([\\d.]+)"),
			new Rule("Chrome", "(?:Chrome|CriOS)/([\\d.]+)"),
			new Rule("Safari", "Version/([\\d.]+).*Safari/"),
			new Rule("IE", "MSIE ([\\d.]+)"),
			new Rule("IE", "Trident/.*rv:([\\d.]+)") };

	/**
	 * Tried in order, first match wins. Android comes before Linux, because the Linux rule matches
	 * any agent that names Linux.
	 */
	private static final Rule[] SYSTEMS = {
			new Rule("Windows", "Windows NT ([\\d.]+)"),
			new Rule("Android", "Android ([\\d.]+)"),
			new Rule("iOS", "(?:iPhone|iPad|iPod).*? OS ([\\d_]+)"),
			new Rule("Mac OS X", "Mac OS X ([\\d_.]+)"),
			new Rule("Linux", "Linux()") };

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

	private static String[] find(String userAgent, Rule[] rules) {
		// A null agent gives null, the same as no match.
		if (userAgent == null) {
			return null;
		}
		for (Rule rule : rules) {
			Matcher m = rule.pattern().matcher(userAgent);
			if (m.find()) {
				// iOS and Mac OS X versions use underscores, so "10_15_7" becomes "10.15.7".
				String version = m.group(1).replace('_', '.');
				// The Linux rule captures an empty group, which gives {"Linux", "", "Linux"}.
				String full = version.isEmpty() ? rule.name() : rule.name() + " " + version;
				return new String[] { rule.name(), version, full };
			}
		}
		return null;
	}
}
