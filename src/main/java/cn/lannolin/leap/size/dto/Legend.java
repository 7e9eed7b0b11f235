/*
 * Lombok generates getters, setters, equals and toString over three string fields; name and css
 * are required in the API model, desc is optional.
 */
package cn.lannolin.leap.size.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel(description = "尺码矩阵末尾的图例，单元格样式列的值为图例名称")
public class Legend {
    @ApiModelProperty(value = "图例名称, 与尺码套css列的值对应", required = true)
    private String name;

    @ApiModelProperty(value = "单元格样式", required = true)
    private String css;

    @ApiModelProperty(value = "图例说明，支持@@翻译", required = false)
    private String desc;
}
