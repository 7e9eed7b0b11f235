/*
 * Product resource record with Lombok getters, setters and a builder, plus an empty constructor
 * for setter-based filling.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "商品运维-商品资源详情")
@Getter
@Setter
@Builder
public class ProductInfo {

    @ApiModelProperty(value = "ID")
    private Integer id;

    @ApiModelProperty(value = "款色号")
    private String name;

    @ApiModelProperty(value = "品名")
    private String value;

    @ApiModelProperty(value = "款名")
    private String stylename;

    @ApiModelProperty(value = "颜色")
    private String colors;

    @ApiModelProperty(value = "流水号")
    private String flowno;

    @ApiModelProperty(value = "商品封面")
    private String cover;

    public ProductInfo(Integer id, String name, String value, String stylename, String colors, String flowno, String cover) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.stylename = stylename;
        this.colors = colors;
        this.flowno = flowno;
        this.cover = cover;
    }

    /**
     * Creates an empty instance whose fields all start null.
     */
    public ProductInfo() {
    }

}
