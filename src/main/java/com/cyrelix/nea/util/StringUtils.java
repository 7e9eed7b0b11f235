package com.cyrelix.nea.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the NDS kernel (not to be mixed with commons-lang StringUtils).
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Replaces every occurrence of from (plain text, not a regex).
	 */
	public static String replace(String s, String from, String to) {
		// An empty from would match everywhere, so s is returned unchanged.
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		// A null to removes every match.
		return s.replace(from, to == null ? "" : to);
	}

	/**
	 * Replaces every occurrence of from, ignoring case, with to.
	 */
	public static String replaceIgnoreCase(String s, String from, String to) {
		// Returning early on an empty from is required; otherwise the loop below would never
		// advance.
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		String lower = s.toLowerCase();
		String lowerFrom = from.toLowerCase();
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int idx;
		while ((idx = lower.indexOf(lowerFrom, start)) >= 0) {
			sb.append(s, start, idx).append(to);
			// The search resumes after the match, so matches never overlap: "aaa" with "aa" is
			// replaced only once.
			start = idx + from.length();
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	/**
	 * Escapes &amp;, &lt;, &gt; and quotes so the text shows as is in HTML.
	 * @param newLineToBr when true, line breaks become &lt;br&gt;
	 * @return "" for null
	 */
	public static String escapeHTMLTags(String s, boolean newLineToBr) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			case '\r':
				// With newLineToBr, \r is dropped so that "\r\n" gives a single <br>.
				if (!newLineToBr) {
					sb.append(c);
				}
				break;
			case '\n':
				sb.append(newLineToBr ? "<br>" : "\n");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the innermost cause of t
	 */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		// Stops at a cause that is itself; returns null when t is null.
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	/**
	 * Cuts s to at most length characters, ending with "..." when cut.
	 */
	public static String shorten(String s, int length) {
		if (s == null || s.length() <= length) {
			return s;
		}
		String suffix = "...";
		// No room for the suffix: shorten("abcdef", 2) gives "ab", while shorten("abcdefgh", 6)
		// gives "abc...". length must not be negative.
		if (length <= suffix.length()) {
			return s.substring(0, length);
		}
		return s.substring(0, length - suffix.length()) + suffix;
	}

	/**
	 * Splits s on delimiter (plain text, not a regex); empty pieces are kept.
	 */
	public static String[] split(String s, String delimiter) {
		if (s == null) {
			return new String[0];
		}
		if (delimiter == null || delimiter.length() == 0) {
			return new String[] { s };
		}
		List<String> list = new ArrayList<>();
		int start = 0;
		int idx;
		// Unlike String.split, trailing empty pieces are kept: "a,,b," split on "," gives [a, "",
		// b, ""].
		while ((idx = s.indexOf(delimiter, start)) >= 0) {
			list.add(s.substring(start, idx));
			start = idx + delimiter.length();
		}
		list.add(s.substring(start));
		return list.toArray(new String[0]);
	}
}
