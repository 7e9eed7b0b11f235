/*
 * Holds a dashboard component's id, name and type; Lombok's @Data generates the accessors, equals
 * and hashCode.
 */
package cn.lannolin.leap.report.dto;

import cn.lannolin.leap.report.constant.ComponentTypeEnum;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 看板部件(d_component)
 */
@Data
public class Component {

	@ApiModelProperty(value = "d_component.id", required = true)
	protected int id;

	@ApiModelProperty(value = "名称", required = true)
	protected String name;

	@ApiModelProperty(value = "部件类型", required = true)
	protected ComponentTypeEnum type;
}
