package com.cyrelix.nea.util;

/**
 * Base64 text of bytes.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * @return URL and file name safe Base64 text of data, without padding
	 */
	public static String encode(byte[] data) {
		// Unpadded, so 2 bytes give 3 characters rather than 4 ending in "=".
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
