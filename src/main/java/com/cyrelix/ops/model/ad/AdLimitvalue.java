package com.cyrelix.ops.model.ad;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One AD_LIMITVALUE row: a value of a limit-value group with its Chinese (description) and other
 * language (comments) display text.
 */
@ApiModel(description = "字段选项值")
@NoArgsConstructor
@Getter
@Setter
public class AdLimitvalue {

    private Long id;

    @ApiModelProperty("选项组ID")
    private Long adLimitvalueGroupId;

    /**
     * value is what the column stores; description and comments are only shown to the user.
     */
    @ApiModelProperty("实际值")
    private String value;

    @ApiModelProperty("显示值（中文）")
    private String description;

    @ApiModelProperty("显示值（其他语言）")
    private String comments;

    /**
     * Sort position of the value within its group.
     */
    @ApiModelProperty("排序")
    private Integer orderno;
}
