/*
 * Kinds of report component, each mapped to the lowercase code that Jackson writes through
 * getValue and reads through parseValue.
 */
package cn.lannolin.leap.report.constant;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 组件类型枚举
 */
public enum ComponentTypeEnum {

	PIVOT("pivot"),
	CHART("chart"),
	MESSAGEBOARD("message"),
	COMMENTBOARD("comment"),
	NEWSBOARD("news"),
	PDTSCORE("pdtscore"),
	PDTSETSCORE("pdtsetscore"),
	PDT("pdt"),
	PDTLIST("pdtlist"),
	DASHBOARD("dashboard");

	private final String value;

	ComponentTypeEnum(String value) {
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
	 * Matches codes case-insensitively, so "CHART" gives CHART. A null or empty input per
	 * Validator.isNull gives null, and any other unmatched code throws NDSRuntimeException.
	 */
	@JsonCreator
	public static ComponentTypeEnum parseValue(String value) {
		if (Validator.isNull(value)) return null;
		ComponentTypeEnum[] arr = values();
		for (ComponentTypeEnum one : arr)
			if (one.getValue().equalsIgnoreCase(value)) return one;
		throw new NDSRuntimeException("Not a valid sort:" + value);
	}
}
