package cn.lannolin.leap.report.query.filter;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 数值过滤: type 为 equals, notEqual, lessThan, lessThanOrEqual, greaterThan, greaterThanOrEqual
 * 或 inRange (filter ~ filterTo)
 */
@Data
@EqualsAndHashCode(callSuper=false)
public class NumberColumnFilter extends ColumnFilter {
	private String type;
	private Integer filter;
	/**
	 * Upper bound for inRange, with filter as the lower bound.
	 */
	private Integer filterTo;

	public NumberColumnFilter() {
		filterType = "number";
	}
}
