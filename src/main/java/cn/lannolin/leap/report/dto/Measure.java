/*
 * Describes a measure field: how its values are aggregated (SUM unless set), how they are
 * formatted and how they are shown as a share.
 */
package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.AggFuncEnum;
import cn.lannolin.leap.report.constant.FieldTypeEnum;
import cn.lannolin.leap.report.constant.MeasureFormatTypeEnum;
import cn.lannolin.leap.report.constant.ShowAsEnum;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 度量字段
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class Measure extends Field {

	@ApiModelProperty(value = "聚合函数", required = true)
	protected AggFuncEnum aggFunc = AggFuncEnum.SUM;

	@ApiModelProperty(value = "格式化类型", required = false)
	protected MeasureFormatTypeEnum format;

	@ApiModelProperty(value = "计算比重类型", required = false)
	protected ShowAsEnum showAs;

	/**
	 * Sets the inherited type to MEASURE, so a new instance reports itself as a measure before any
	 * setter runs.
	 */
	public Measure() {
		type = FieldTypeEnum.MEASURE;
	}
}
