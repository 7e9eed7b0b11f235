package com.cyrelix.nea.core.security;

import com.cyrelix.nea.util.NDSException;

/**
 * Thrown when the current user lacks a permission, e.g. "@no-permission@".
 */
public class NDSSecurityException extends NDSException {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is passed unchanged to NDSException, and this class adds no state.
	 */
	public NDSSecurityException(String msg) {
		super(msg);
	}
}
