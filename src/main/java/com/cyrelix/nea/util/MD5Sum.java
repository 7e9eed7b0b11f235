package com.cyrelix.nea.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5 check sums.
 */
public class MD5Sum {

	private MD5Sum() {
	}

	/**
	 * @return MD5 of the UTF-8 bytes of s, as 32 lower case hex digits
	 */
	public static String toCheckSumStr(String s) {
		// s must not be null; equal texts always give equal sums.
		return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
	}
}
