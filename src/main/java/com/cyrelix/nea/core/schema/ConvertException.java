package com.cyrelix.nea.core.schema;

/**
 * Thrown by {@link TypeConverter#convert(String)} when a database type string cannot be mapped to
 * an {@link SQLType}.
 */
public class ConvertException extends Exception {
	private static final long serialVersionUID = 4265087523416359170L;

	public ConvertException(String message) {
		super(message);
	}

	public ConvertException(String message, Throwable cause) {
		super(message, cause);
	}
}
