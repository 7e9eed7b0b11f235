package com.cyrelix.nea.core.control.event;

import com.cyrelix.nea.util.NDSException;

/**
 * Thrown while an event is being handled (bad input, failed conversion, ...).
 */
public class NDSEventException extends NDSException {
	private static final long serialVersionUID = -3520749325843718923L;

	public NDSEventException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the cause so its stack trace stays with the message.
	 */
	public NDSEventException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
