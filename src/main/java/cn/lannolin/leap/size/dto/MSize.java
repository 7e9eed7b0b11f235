/*
 * Size row as a plain Lombok data holder; id and matrixCol are primitive ints, so they read as 0
 * when unset rather than null, while the string fields default to null.
 */
package cn.lannolin.leap.size.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 尺码, 对应 M_ATTRIBUTEVALUE 的一行
 */
@Data
public class MSize {
    @ApiModelProperty(value = "m_attributevalue.id", required = true)
    private int id;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "尺码值，显示在矩阵列头", required = true)
    private String value;

    @ApiModelProperty(value = "在矩阵中的列号(MARTIXCOL)", required = true)
    private int matrixCol;

    @ApiModelProperty(value = "备注", required = false)
    private String description;
}
