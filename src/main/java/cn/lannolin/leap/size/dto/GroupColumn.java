/*
 * Same shape as ClientGroupColumn but names the item-table column as plain text; force defaults to
 * false when unset.
 */
package cn.lannolin.leap.size.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class GroupColumn {
    @ApiModelProperty(value = "item表上的字段", required = true)
    private String col;
    @ApiModelProperty(value = "server端指定的qlc的名称，默认为空，也可以强行指定", required = false)
    private String qlc;

    @ApiModelProperty(value = "是否在查询的时候，必须进行数据勾选", required = false)
    private boolean force;
}
