/*
 * Product label record linking a label to a rule and a resource, with Lombok getters, setters and
 * a builder.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "商品运维-商品标签")
@Getter
@Setter
@Builder
public class ProductLabel {

    @ApiModelProperty(value = "标签ID")
    private Integer labelId;

    @ApiModelProperty(value = "规则ID")
    private Integer lawId;

    @ApiModelProperty(value = "资源ID")
    private Integer resourceId;

    @ApiModelProperty(value = "REF")
    private String ref;

    @ApiModelProperty(value = "标签名称")
    private String labelName;

    @ApiModelProperty(value = "标签CODE")
    private String labelCode;

    /**
     * The builder passes values here in field declaration order, so the parameters must keep that
     * order, since swapped Integer or String parameters would still compile.
     */
    public ProductLabel(Integer labelId, Integer lawId, Integer resourceId, String ref, String labelName, String labelCode) {
        this.labelId = labelId;
        this.lawId = lawId;
        this.resourceId = resourceId;
        this.ref = ref;
        this.labelName = labelName;
        this.labelCode = labelCode;
    }

    /**
     * Creates an empty label whose fields all start null, to be filled through setters.
     */
    public ProductLabel() {

    }

}
