package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.FieldTypeEnum;
import cn.lannolin.leap.report.constant.SortEnum;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The equals generated here calls Field.equals and also compares isRow, sort and sortByFieldId.
 * It therefore uses key and id through Field.equals.
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class Dimension extends Field {
	
	@ApiModelProperty(value = "行维还是列维, true 表示行维", required = true)
	protected boolean isRow = true;

	@ApiModelProperty(value = "排序", required = false)
	protected SortEnum sort;

	@ApiModelProperty(value = "排序依据的字段的ID, 可以是当前维度字段，也可以是任意度量字段", required = false)
	private String sortByFieldId;

	public Dimension() {
		type = FieldTypeEnum.DIMENSION;
	}
}
