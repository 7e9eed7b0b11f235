/*
 * Declares conversions from database type names to SQLType, and from SQL type codes to Java type
 * names.
 */
package com.cyrelix.nea.core.schema;

public interface TypeConverter {

	SQLType convert(String sDatabaseType) throws ConvertException;
	
	String convertJavaType(int sqlType,boolean isDotJavaObject);
}
