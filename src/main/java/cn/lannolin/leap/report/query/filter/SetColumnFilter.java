/*
 * Value-list filter: the constructor presets filterType to set, and values starts as an empty list
 * rather than null.
 */
package cn.lannolin.leap.report.query.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 值列表过滤, 即 IN(...)
 */
@Data
@EqualsAndHashCode(callSuper=false)
public class SetColumnFilter extends ColumnFilter {
	private List<String> values = new ArrayList<>();

	public SetColumnFilter() {
		filterType = "set";
	}
}
