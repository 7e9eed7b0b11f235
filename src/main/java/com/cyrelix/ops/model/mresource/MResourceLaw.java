/*
 * Data holder for a labeling rule: a module, label name and code, a match-rule string and a
 * uniqueness flag, plus audit fields, with Lombok-generated accessors, builder and constructors.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;

@ApiModel(description = "资源标签规则")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class MResourceLaw  {
    @ApiModelProperty("资源REF")
    private Integer id;

    @ApiModelProperty("模块")
    private String moduleName;

    @ApiModelProperty("标签名称")
    private String labelName;

    @ApiModelProperty("标签编码")
    private String labelCode;

    @ApiModelProperty("匹配规则")
    private String lawReg;

    /**
     * Its description says that within a module a resource may hold only this one label, and it is
     * kept as a String.
     */
    @ApiModelProperty("唯一规则（模块下同一资源只能有此一个标签）")
    private String only;

    /**
     * Owner and modifier ids are Integer here, while the resource label model keeps them as
     * String.
     */
    private Integer ownerid;

    private Integer modifierid;

    private java.util.Date creationdate;

    private java.util.Date modifieddate;

    private String isactive;

    private static final long serialVersionUID = 1L;
}
