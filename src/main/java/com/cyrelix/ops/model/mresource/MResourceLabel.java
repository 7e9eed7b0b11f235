/*
 * Data holder that links a resource, by its id and ref, to a label name, with owner, modifier,
 * date and active-flag audit fields; Lombok generates its accessors, builder and both
 * constructors.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.sql.Date;

@ApiModel(description = "资源标签")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class MResourceLabel {

    @ApiModelProperty("资源REF")
    private Integer id;

    @ApiModelProperty("资源REF")
    private String ref;

    @ApiModelProperty("资源ID(M_RESOURCE)")
    private Integer resourceId;

    @ApiModelProperty("标签名称")
    private String label;

    @ApiModelProperty("资源的主名称")
    private String name;

    private String ownerid;

    private String modifierid;

    /**
     * Audit dates here are java.sql.Date, unlike the java.util.Date fields of the label rule
     * model.
     */
    private java.sql.Date creationdate;

    private java.sql.Date modifieddate;

    private String isactive;

}
