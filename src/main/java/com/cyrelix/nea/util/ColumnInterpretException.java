package com.cyrelix.nea.util;

/**
 * Thrown by a ColumnInterpreter when a value can not be interpreted.
 */
public class ColumnInterpretException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every interpreter call site must handle values the interpreter does not know.
	 */
	public ColumnInterpretException(String msg) {
		super(msg);
	}
}
