package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the page init request.
 */
@ApiModel(value = "图片管理-初始化参数")
@Data
@NoArgsConstructor
public class InitData {

    /**
     * JSON object text; its entries become the user's custom velocity parameters.
     */
    @ApiModelProperty(value = "用户自定义参数（JSON）")
    private String customer;
}
