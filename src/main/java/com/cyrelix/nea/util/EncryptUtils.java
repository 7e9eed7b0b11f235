package com.cyrelix.nea.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of short texts (such as the remembered password kept in a cookie).
 * The AES key is the SHA-256 of the given key text; the result is Base64 (URL safe) of
 * iv + AES/GCM cipher text.
 */
public class EncryptUtils {

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private EncryptUtils() {
	}

	public static String encrypt(String key, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// Fresh random IV on every call: GCM must never reuse an IV under one key, and equal texts
		// encrypt differently.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, iv));
		byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// Layout is iv followed by cipher text and tag: a 5-byte text gives 12 + 5 + 16 = 33
		// bytes, or 44 Base64 characters.
		byte[] all = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(enc, 0, all, iv.length, enc.length);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(all);
	}

	/**
	 * @throws Exception when text was not made by encrypt with the same key
	 */
	public static String decrypt(String key, String text) throws Exception {
		byte[] all = java.util.Base64.getUrlDecoder().decode(text);
		// Too short to hold an IV plus any cipher text.
		if (all.length <= IV_LENGTH) {
			throw new NDSException("Invalid encrypted text");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
		// Throws AEADBadTagException when the key differs or the text was altered.
		byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec toKey(String key) throws Exception {
		// SHA-256 always yields 32 bytes, giving an AES-256 key from key text of any length.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(k, "AES");
	}
}
