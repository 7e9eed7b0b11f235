package com.cyrelix.nea.util;

/**
 * Simple checks on string values.
 */
public class Validator {

	private Validator() {
	}

	/**
	 * @return true when s is null, holds only white space, or is the text "null" (any case), as
	 *         given by String.valueOf(null) or used as a default, e.g. ReportUtils.getCommand()
	 */
	public static boolean isNull(String s) {
		// The text "null" also counts as empty, so " NULL " is null.
		return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s.trim());
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}

	/**
	 * @return true when s is not empty and made of digits only
	 */
	public static boolean isNumber(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits; signs and decimal points fail.
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
