/*
 * Aggregate functions a report can apply, each with a lowercase code for JSON and SQL plus Chinese
 * and English labels. Jackson writes a constant as its code and reads it back case-insensitively
 * through parseValue.
 */
package cn.lannolin.leap.report.constant;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * 聚合函数枚举
 *
 */
public enum AggFuncEnum {

	COUNT("count", "计数", "Count"),
	MAX("max", "最大", "Max"),
	MIN("min", "最小", "Min"),
	AVERAGE("avg", "平均", "Avg"),
	COUNT_DISTINCT("countd", "去重", "CountD"),
	SUM("sum", "合计", "Sum");

	private final String value;
	private final String descCN;
	private final String descEn;

	AggFuncEnum(String value, String descCN, String descEn) {
		this.value = value;
		this.descCN = descCN;
		this.descEn = descEn;
	}

	/**
	 * Uppercases the code and wraps the comma-joined arguments, so AVERAGE with "price" yields
	 * AVG(price). COUNT_DISTINCT cannot use its code "countd", so it is built as COUNT(DISTINCT
	 * a,b) instead.
	 */
	public String toSQLFunc(String ... args) {
		String params = String.join(",", args);
		String sql;
		if (this != COUNT_DISTINCT) {
			sql = getValue().toUpperCase() + "("+ params + ")";
		} else {
			sql = "COUNT(DISTINCT "+ params + ")";
		}
		return sql;
	}

	public String getDescription(Locale locale) {
		// Only an exact zh_CN locale gets the Chinese label; plain zh or zh_TW fall back to
		// English.
		if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
			return descCN;
		} else {
			return descEn;
		}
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
	public static AggFuncEnum parseValue(String value) {
		if (Validator.isNull(value)) return null;
		AggFuncEnum[] arr = values();
		for (AggFuncEnum one : arr)
			if (one.getValue().equalsIgnoreCase(value)) return one;
		throw new NDSRuntimeException("Not a valid sort:" + value);
	}
}
