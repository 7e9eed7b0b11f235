/*
 * Codes for the three query field roles. The same strings "dim", "measure" and "filter" are the
 * subtype names Field uses to pick Dimension, Measure or FilterItem when JSON is read.
 */
package cn.lannolin.leap.report.constant;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 字段类型枚举
 */
public enum FieldTypeEnum {

	DIMENSION("dim"),
	MEASURE("measure"),
	FILTERITEM("filter");

	private final String value;

	FieldTypeEnum(String value) {
		this.value = value;
	}

	@JsonValue
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Case-insensitive lookup that returns null for a null or empty code and throws for an unknown
	 * one.
	 */
	@JsonCreator
	public static FieldTypeEnum parseValue(String value) {
		if (Validator.isNull(value)) return null;
		FieldTypeEnum[] arr = values();
		for (FieldTypeEnum one : arr)
			if (one.getValue().equalsIgnoreCase(value)) return one;
		throw new NDSRuntimeException("Not a valid sort:" + value);
	}
}
