package com.cyrelix.nea.core.security.auth;

import com.cyrelix.nea.util.NDSException;

/**
 * Authentication failure; the fail type is the code that SecurityUtils.parseAuthCode turns into a
 * message (e.g. 1 invalid user or password, 8 no login in cookie, 9 wrong verify code, 12 cookies
 * disabled, 13/14 usb key missing or wrong).
 */
public class AuthException extends NDSException {
	private static final long serialVersionUID = 1L;

	private int failType;

	/**
	 * The message reads "Authentication failed: " followed by the fail type number.
	 */
	public AuthException(int failType) {
		super("Authentication failed: " + failType);
		this.failType = failType;
	}

	/**
	 * The given message replaces the default text.
	 */
	public AuthException(String msg, int failType) {
		super(msg);
		this.failType = failType;
	}

	public int getFailType() {
		return failType;
	}
}
