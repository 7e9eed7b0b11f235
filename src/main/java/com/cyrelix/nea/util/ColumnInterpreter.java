package com.cyrelix.nea.util;

import java.util.Locale;

/**
 * Converts between the stored value of a column and the text shown to the user.
 */
public interface ColumnInterpreter {

	/**
	 * @return the text shown for the stored value
	 * @throws ColumnInterpretException if the value is not known to the interpreter
	 */
	String parseValue(Object value, Locale locale) throws ColumnInterpretException;

	/**
	 * @return the stored value of the shown text
	 * @throws ColumnInterpretException if the text is not known to the interpreter
	 */
	Object getValue(String text, Locale locale) throws ColumnInterpretException;
}
