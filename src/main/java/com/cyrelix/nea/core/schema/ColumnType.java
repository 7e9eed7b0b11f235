/*
 * Enumerates column data types, each pairing a numeric code with a short name; Jackson serializes
 * the name, and toString returns it too. parseValue and parseName scan every constant and throw
 * NDSRuntimeException when nothing matches.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ColumnType {
	STRING(2,"str"), 
	NUMBER(0,"num"),
	DATE(1,"datetime"),
	DATENUMBER(3,"date");
	
	private int value;
	@JsonValue
	private String name;
	ColumnType(int value, String name) {
		this.value = value;
		this.name = name;
	}
	public int getValue() {
		return this.value;
	}
	public String getName() {
		return this.name;
	}
	public String toString() {
		return name;
	}
	/**
	 * The codes do not follow declaration order: for example, 3 yields DATENUMBER, whose name is
	 * "date", and 0 yields NUMBER.
	 */
	public static ColumnType parseValue(int value) {
		ColumnType[] arr = ColumnType.values();
		for (ColumnType one:arr) {
			if (one.getValue() == value) {
				return one;
			}
		}
		throw new NDSRuntimeException("Not a valid value:" + value);
	}
	public static ColumnType parseName(String name) {
		ColumnType[] arr = ColumnType.values();
		for (ColumnType one:arr) {
			// Matching ignores case, so "NUM" yields NUMBER; a null name never matches and ends in
			// the exception.
			if (one.getName().equalsIgnoreCase(name)) {
				return one;
			}
		}
		throw new NDSRuntimeException("Not a valid name:" + name);
	}
	
}
