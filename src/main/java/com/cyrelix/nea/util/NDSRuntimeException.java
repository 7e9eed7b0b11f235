/*
 * Unchecked exception with a message and optional cause; PairTable wraps its UTF-8 encoding
 * failure in it.
 */
package com.cyrelix.nea.util;

/**
 * Unchecked exception of the NDS kernel.
 */
public class NDSRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NDSRuntimeException(String msg) {
		super(msg);
	}

	public NDSRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
