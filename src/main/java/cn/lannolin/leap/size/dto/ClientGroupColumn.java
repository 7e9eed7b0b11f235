/*
 * Describes one grouping column sent to the client: the item-table column as raw JSON, an optional
 * qlc name and a flag for required input.
 */
package cn.lannolin.leap.size.dto;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class ClientGroupColumn {
    @ApiModelProperty(value = "item表上的字段", required = true)
    private JsonNode col;
    @ApiModelProperty(value = "server端指定的qlc的名称，默认为空，也可以强行指定", required = false)
    private String qlc;

    @ApiModelProperty(value = "是否要求客户端必填", required = false)
    private boolean force;
}
