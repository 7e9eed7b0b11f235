/*
 * Holds one row of a label-rule check on product resources: the product, the label with its code,
 * matching rule and uniqueness setting, how many items matched and the label IDs involved. Lombok
 * supplies the accessors, constructors and builder.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@ApiModel(description = "资源标签规则检查")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProductResourceCheck {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty( "商品ID")
    private Integer  productId;

    @ApiModelProperty( "商品名称")
    private String productName;

    @ApiModelProperty( "标签名称")
    private String  labelName;

    @ApiModelProperty( "标签编码")
    private String  labelCode;

    @ApiModelProperty( "匹配规则")
    private String lawReg;

    @ApiModelProperty( "唯一规则（模块下同一资源只能有此一个标签）")
    private String  only;

    @ApiModelProperty( "匹配数量")
    private int matchCount;

    /**
     * Several IDs share one string joined by commas, for example "3,7,12", and nothing in this
     * class parses it.
     */
    @ApiModelProperty( "标签ID集合','分割")
    private String labelIds;

}
