package com.cyrelix.nea.core.jcrosstab.fun;

import java.text.DecimalFormat;

/**
 * All function class for cross-js should implements this interface 
 */
public interface Fun {
	/**
	 * Add a parameter to the function
	 */
	public void addParameter(String key, String value);    
				
	/**
	 * Execute the Function to the SetWrapper
	 * @param sw - the SetWrapper
	 * @return Object
	 */
	public Object execute(SetWrapper sw); 
	
	/**
	 * get the return data type of this function, the value is defined in java.sql.Types
	 */
	public int getReturnType();
	
	/**
	 * get value formatter
	 */
	public DecimalFormat getValueFormatter();

	/**
	 * set value formatter
	 */
	public void setValueFormatter(DecimalFormat format);


}
