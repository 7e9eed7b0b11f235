package com.cyrelix.nea.core.jcrosstab.fun;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the crosstab functions: keeps the parameters and the value formatter
 */
public abstract class FunBase implements Fun {
	/**
	 * The value returned when the set can not be calculated
	 */
	protected Object nullValue = null;

	/**
	 * Parameters of the function, such as "includeNull"
	 */
	protected Map<String, String> params = new HashMap<String, String>();

	/**
	 * Null means no formatter has been set.
	 */
	protected DecimalFormat format = null;

	public void addParameter(String key, String value) {
		// Adding the same key again replaces the earlier value.
		params.put(key, value);
	}

	public DecimalFormat getValueFormatter() {
		return format;
	}

	public void setValueFormatter(DecimalFormat format) {
		this.format = format;
	}
}
