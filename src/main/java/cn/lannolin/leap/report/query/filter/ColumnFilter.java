/*
 * Base of the column filters read from JSON: Jackson picks the subclass from the existing
 * filterType property and, being visible, also stores that value in filterType.
 */
package cn.lannolin.leap.report.query.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;

/**
 * 列过滤条件, 按 filterType 区分: set 为值列表, number 为数值比较
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "filterType",
		visible = true)
@JsonSubTypes({
		@JsonSubTypes.Type(value = SetColumnFilter.class, name = "set"),
		@JsonSubTypes.Type(value = NumberColumnFilter.class, name = "number")})
@Data
public abstract class ColumnFilter {
	protected String filterType;
}
