/*
 * Carries one stored file of a product as an API detail model. Lombok generates the accessors,
 * both constructors and a builder, and the labels list nests the label entries attached to the
 * resource.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@ApiModel("商品运维-商品资源详情")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProductResource {

    @ApiModelProperty( "ID")
    private Integer  Id;

    @ApiModelProperty( "品名")
    private String  productName;

    @ApiModelProperty( "展示方式（商品图片，商品长图，视频，音频，PDF等）")
    private String  display;
    @ApiModelProperty( "文件名")
    private String  filename;

    @ApiModelProperty( "文件前缀")
    private String  prefix;
    @ApiModelProperty( "文件后缀（自动转小写）")
    private String  suffix;
    @ApiModelProperty( "文件大小（KB）")
    private Long objectSize;

    @ApiModelProperty( "显示序号")
    private int queueNo;
    @ApiModelProperty( "OSS路径（相对）")
    private String pathName;

    @ApiModelProperty( "自定义数据")
    private String extInfo;

    private List<ProductLabel> labels;
}
