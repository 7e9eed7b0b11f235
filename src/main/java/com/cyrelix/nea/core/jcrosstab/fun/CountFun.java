package com.cyrelix.nea.core.jcrosstab.fun;

import java.text.DecimalFormat;

 /**
 * This implements COUNT function
 */

public class CountFun extends FunBase {
	private static DecimalFormat COUNT_FORMATTER=new DecimalFormat("#0");
	
	public static String NAME = "count";
	
 

	/**
	 * execute a function to calculate the value for a SetWrapper
	 * @return Object the result object 
	 */

	public Object execute(SetWrapper valueSet) {
		// Any error in the set makes the whole count the function's null value, regardless of
		// includeNull.
		if (valueSet.errorCount>0) {
			return nullValue;			
		}	
		// Only the exact string "Y" turns on counting nulls; a missing or other value counts
		// non-null values only.
		boolean includeNull = "Y".equals(params.get("includeNull"));
		int cnt = valueSet.v.size();
		if (includeNull) {
			// Example: 3 values and 2 nulls give 5 with includeNull=Y, else 3.
			cnt += valueSet.nullCount;	
		}
		return new Integer(cnt);
	}
	
	public int getReturnType() {
		return java.sql.Types.INTEGER;
	}	
	
	public DecimalFormat getValueFormatter() {		
		return format==null?COUNT_FORMATTER:format;
	}	
		      
	
}
