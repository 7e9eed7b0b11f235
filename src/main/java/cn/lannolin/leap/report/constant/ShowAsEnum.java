/*
 * Each constant travels in JSON as its snake_case code, which parseValue maps back
 * case-insensitively.
 */
package cn.lannolin.leap.report.constant;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 计算比重类型枚举
 * rate_col_total：%列总计，上下汇总
 * rate_parent_col_total：父级列比重
 * rate_row_total：%行总计，左右汇总
 * rate_parent_row_total：父级行比重
 * none：无结果
 *
 */
public enum ShowAsEnum {

	/**
	 * JSON uses the code, not the constant name, so "rate_parent_col_total" resolves to this
	 * constant.
	 */
	RATE_COLUMN_TOTAL("rate_col_total"),
	RATE_PARNT_COLUMN_TOTAL("rate_parent_col_total"),
	RATE_ROW_TOTAL("rate_row_total"),
	RATE_PARENT_ROW_TOTAL("rate_parent_row_total"),
	NONE("none");

	private final String value;

	ShowAsEnum(String value) {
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
	public static ShowAsEnum parseValue(String value) {
		// Null or empty input yields null, not NONE; only the code "none" yields NONE.
		if (Validator.isNull(value)) return null;
		ShowAsEnum[] arr = values();
		for (ShowAsEnum one : arr) {
			if (one.getValue().equalsIgnoreCase(value)) {
				return one;
			}
		}

		throw new NDSRuntimeException("Not a valid ShowAsEnum:" + value);
	}
}
