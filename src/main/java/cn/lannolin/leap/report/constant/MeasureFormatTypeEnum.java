/*
 * Format kinds for displaying a measure, serialized as their lowercase code and parsed back
 * through parseValue.
 */
package cn.lannolin.leap.report.constant;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 格式化类型
 */
public enum MeasureFormatTypeEnum {

	NUMBER("number"),
	CURRENCY("currency"),
	PERCENT("percent"),
	DIVIDE("divide"),
	MULTIPLY("multiply");

	private final String value;

	MeasureFormatTypeEnum(String value){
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

	@JsonCreator
	public static MeasureFormatTypeEnum parseValue(String value){
		// A missing code means no format type and yields null rather than an error.
		if(Validator.isNull(value)) {
			return null;
		}

		MeasureFormatTypeEnum[] arr = values();
		for(MeasureFormatTypeEnum one : arr){
			if(one.getValue().equalsIgnoreCase(value)) return one;
		}

		// Reached only when no constant's code matches ignoring case. For example "percentage"
		// fails, since matching is exact apart from case.
		throw new NDSRuntimeException("Not a valid type:" + value);
	}
}
