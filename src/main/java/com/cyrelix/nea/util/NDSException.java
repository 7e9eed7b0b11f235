package com.cyrelix.nea.util;

/**
 * Checked exception of the NDS kernel. Messages may hold "@key@" tokens that are translated by
 * MessagesHolder before shown to the user.
 */
public class NDSException extends Exception {
	private static final long serialVersionUID = 1L;

	public NDSException() {
		super();
	}

	public NDSException(String msg) {
		super(msg);
	}

	public NDSException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public NDSException(Throwable cause) {
		super(cause);
	}
}
