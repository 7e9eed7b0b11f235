package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;

/**
 * One row of M_RESOURCE: a file of a business object (for products: ref is the product name) kept in
 * the object store under pathName.
 */
@ApiModel(description = "业务资源")
@NoArgsConstructor
@Getter
@Setter
public class MResource {

    @ApiModelProperty("ID")
    private Long id;

    @ApiModelProperty("资源REF（商品为品名）")
    private String ref;

    @ApiModelProperty("模块")
    private String moduleName;

    @ApiModelProperty("文件名")
    private String filename;

    @ApiModelProperty("文件前缀")
    private String prefix;

    @ApiModelProperty("文件后缀")
    private String suffix;

    @ApiModelProperty("展示方式")
    private String display;

    /**
     * A relative key; the object store root is not part of it.
     */
    @ApiModelProperty("OSS路径（相对）")
    private String pathName;

    /**
     * Size in KB, not bytes.
     */
    @ApiModelProperty("文件大小（KB）")
    private Long objectSize;

    /**
     * A primitive int, so a missing value reads as 0.
     */
    @ApiModelProperty("显示序号")
    private int queueNo;

    /**
     * For images, the JSON of ImageResourceExtInfo (width, height).
     */
    @ApiModelProperty("自定义数据（JSON）")
    private String extInfo;

    /**
     * Set when processing the file failed; not stored.
     */
    @ApiModelProperty("处理错误")
    private String error;

    private Date creationdate;

    private Date modifieddate;

    private Integer ownerid;

    private Integer modifierid;
}
