package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One entry of the JSON array in AD_SQL leap_ops_product_role_setting: the page buttons a security
 * group may use. The page matches groupName against PageInitSetting.groupNames.
 */
@ApiModel(value = "按钮权限配置")
@Data
@NoArgsConstructor
public class PageRoleSetting {

    @ApiModelProperty(value = "安全用户组名称")
    private String groupName;

    /**
     * Null until set: no default list is created, so an entry may carry none.
     */
    @ApiModelProperty(value = "可用按钮")
    private List<String> buttons;
}
