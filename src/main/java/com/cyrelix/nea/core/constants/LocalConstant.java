/*
 * Shared string constants: separators, command and event keys, the jsonObject parameter key, and
 * data, id and table names, each a fixed public literal.
 */
package com.cyrelix.nea.core.constants;

public class LocalConstant { 
	public final static String SEMICOLON = ";";
	public final static String COMMAND = "command";
	public final static String CMD ="cmd";
	public final static String EQUAL_SIGN="=" ;
	public final static String EVENT="event";
	public final static String CMD_PARAMS_KEY="jsonObject";	
	public final static String JSONOBJ = "jsonobj";
	public final static String DATA = "data";
	public final static String ID = "id";
	 public static final String TABLE = "table";
	
}
