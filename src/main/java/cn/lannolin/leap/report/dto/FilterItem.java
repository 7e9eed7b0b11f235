/*
 * A filter field whose constructor fixes type to FILTERITEM, so JSON written from it carries the
 * "filter" code that Field uses to read it back.
 */
package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.FieldTypeEnum;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The equals generated here calls Field.equals and also compares measureId, sqlVariable,
 * allowMultiValues, isMandatory and comment.
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class FilterItem extends Field {

	@ApiModelProperty(value = "对应measure的字段ID, 用于Having语句构造", required = false)
	protected Integer measureId;

	@ApiModelProperty(value = "在SQL中的变量，将被过滤条件替代", required = false)
	protected String sqlVariable;

	@ApiModelProperty(value = "是否允许多值", required = true)
	private boolean allowMultiValues;
	
	@ApiModelProperty(value = "是否必填", required = true)
	private boolean isMandatory;
	
	@ApiModelProperty(value = "备注说明", required = false)
	protected String comment;

	/**
	 * Field reads the existing type property, so an object built in code would otherwise have a
	 * null type and no subtype code when written.
	 */
	public FilterItem() {
		type = FieldTypeEnum.FILTERITEM;
	}
}
