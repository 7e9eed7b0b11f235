package com.cyrelix.nea.core.query;

import java.io.Serializable;
import lombok.Getter;

/**
 * Outcome of a stored procedure that reports one: a code (0 for success) and a message.
 */
@Getter
public class SPResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String message;

	public SPResult() {
		// Success with no message.
		this(0, null);
	}

	public SPResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public boolean isSuccessful() {
		// Any code other than 0, negative as well, is a failure.
		return code == 0;
	}

	@Override
	public String toString() {
		return "code=" + code + ", message=" + message;
	}
}
