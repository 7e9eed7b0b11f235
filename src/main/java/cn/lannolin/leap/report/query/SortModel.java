package cn.lannolin.leap.report.query;

import lombok.Data;

/**
 * 排序: 字段id (或透视度量的key) 及方向 asc/desc
 */
@Data
public class SortModel {
	/**
	 * Field id, or the key of a pivot measure when sorting pivoted values.
	 */
	private String colId;
	private String sort;
}
