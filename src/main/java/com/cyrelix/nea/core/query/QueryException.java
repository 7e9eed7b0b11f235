package com.cyrelix.nea.core.query;

/**
 * Failure while building or running a query. Unchecked, so callers may declare or catch it as they
 * like.
 */
public class QueryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * For failures with no cause to chain.
	 */
	public QueryException(String message) {
		super(message);
	}

	public QueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
