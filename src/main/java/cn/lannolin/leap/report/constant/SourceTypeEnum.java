/*
 * Enumerates the data source types of a query definition. Jackson writes each constant as its
 * lower-case value and reads it back case-insensitively through parseValue.
 */
package cn.lannolin.leap.report.constant;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 查询定义的数据来源类型枚举
 */
public enum SourceTypeEnum {

	/**
	 * 元数据表(ad_table), 值须与 QueryDef 的 JsonSubTypes 名称一致
	 */
	ADTABLE("adtable");

	private final String value;

	SourceTypeEnum(String value) {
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
	public static SourceTypeEnum parseValue(String value) {
		// A value that Validator.isNull accepts gives null rather than an error; an unmatched
		// value throws.
		if (Validator.isNull(value)) return null;
		SourceTypeEnum[] arr = values();
		for (SourceTypeEnum one : arr)
			if (one.getValue().equalsIgnoreCase(value)) return one;
		throw new NDSRuntimeException("Not a valid source type:" + value);
	}
}
