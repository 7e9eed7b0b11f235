package com.cyrelix.nea.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Conversion and file helpers.
 */
public class Tools {

	private Tools() {
	}

	/**
	 * @return o as int, or def when o is null or not a number
	 */
	public static int getInt(Object o, int def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Number) {
			// intValue truncates and wraps: 3.9 gives 3, and a long of 2^32 + 1 gives 1.
			return ((Number) o).intValue();
		}
		try {
			// Text with a fraction, such as "12.5", is not an int and gives def.
			return Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @return o as long, or def when o is null or not a number
	 */
	public static long getLong(Object o, long def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Accepts Boolean, or strings true/false, Y/N, yes/no, 1/0 (case ignored).
	 * @return def when o is null or not recognized
	 */
	public static boolean getBoolean(Object o, boolean def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		String s = o.toString().trim();
		// "1" and "0" must match exactly; the other words ignore case.
		if ("true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s)) {
			return true;
		}
		if ("false".equalsIgnoreCase(s) || "N".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "0".equals(s)) {
			return false;
		}
		return def;
	}

	/**
	 * Reads "Y"/"N" flags (as stored in isactive like columns).
	 */
	public static boolean getYesNo(Object o, boolean def) {
		return getBoolean(o, def);
	}

	/**
	 * @param s number text
	 * @param notNull when true, an empty value is an error
	 * @return the number, or null when s is empty and notNull is false
	 * @throws NDSException if s is not a number, or empty while notNull
	 */
	public static BigDecimal getBigDecimal(String s, boolean notNull) throws NDSException {
		if (s == null || s.trim().length() == 0) {
			if (notNull) {
				throw new NDSException("@value-required@");
			}
			return null;
		}
		try {
			// BigDecimal also accepts exponents: "1e3" gives 1E+3.
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new NDSException("@not-a-number@:" + s);
		}
	}

	/**
	 * @param localeKey such as "zh_CN" or "en-US"
	 * @return null when localeKey is empty
	 */
	public static Locale getLocale(String localeKey) {
		if (localeKey == null || localeKey.trim().length() == 0) {
			return null;
		}
		// "en-US" becomes [en, US]; "en_" splits to [en] because trailing empty pieces are
		// dropped; parts past the third are ignored.
		String[] parts = localeKey.trim().replace('-', '_').split("_");
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		} else {
			return new Locale(parts[0], parts[1], parts[2]);
		}
	}

	/**
	 * @param ext file extension, with or without the leading dot
	 * @return the MIME type of the extension, or def when unknown
	 */
	public static String getContentType(String ext, String def) {
		if (ext == null) {
			return def;
		}
		String e = ext.startsWith(".") ? ext.substring(1) : ext;
		// FileNameMap looks up by file name, so a dummy name "a." carries the extension.
		String ct = URLConnection.getFileNameMap().getContentTypeFor("a." + e.toLowerCase());
		return ct == null ? def : ct;
	}

	public static String readFile(String path, String enc) throws IOException {
		// An unknown enc throws UnsupportedCharsetException, which is unchecked.
		return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(enc));
	}

	public static void writeFile(String path, String content, String enc) throws IOException {
		Path p = Paths.get(path);
		// Creates the file or truncates an existing one; the parent folder must already exist.
		Files.write(p, content.getBytes(Charset.forName(enc)));
	}
}
