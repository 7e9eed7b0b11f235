/*
 * Sort directions for report dimensions, exchanged in JSON as "asc" or "desc".
 */
package cn.lannolin.leap.report.constant;

import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 排序类型枚举
 */
public enum SortEnum {

	Ascending("asc"),
	Descending("desc");

	private final String value;

	SortEnum(String value) {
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
	 * Compares codes rather than identity and is true only for Ascending. With just two constants,
	 * false means Descending.
	 */
	public boolean isAscending(){
		return Ascending.value.equals(this.value);
	}

	@JsonCreator
	public static SortEnum parseValue(String value) {
		// Null or empty input means no sort and returns null. "ASC" matches Ascending because case
		// is ignored.
		if (Validator.isNull(value)) return null;
		SortEnum[] arr = values();
		for (SortEnum one : arr)
			if (one.getValue().equalsIgnoreCase(value)) return one;
		throw new NDSRuntimeException("Not a valid sort:" + value);
	}
}
