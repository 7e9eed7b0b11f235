package com.cyrelix.nea.util;

/**
 * Thrown when a requested record or object does not exist.
 */
public class ObjectNotFoundException extends NDSException {
	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of NDSException, so handlers catching NDSException also catch this.
	 */
	public ObjectNotFoundException(String msg) {
		super(msg);
	}
}
