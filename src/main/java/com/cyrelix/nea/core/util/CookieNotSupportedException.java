package com.cyrelix.nea.core.util;

/**
 * The client does not send cookies back, so it can not keep a login.
 */
public class CookieNotSupportedException extends Exception {

	/**
	 * Keep at 1 unless serialized instances must stop matching.
	 */
	private static final long serialVersionUID = 1L;

	public CookieNotSupportedException() {
		super();
	}

	public CookieNotSupportedException(String msg) {
		super(msg);
	}
}
