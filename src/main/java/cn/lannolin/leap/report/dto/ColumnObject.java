/*
 * References a metadata column by its ad_column id alone.
 */
package cn.lannolin.leap.report.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 对元数据字段(ad_column)的引用
 */
@Data
public class ColumnObject {

	@ApiModelProperty(value = "ad_column.id", required = true)
	private int id;
}
