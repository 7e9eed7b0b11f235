/*
 * Carries one advanced-search condition sent by a client: the field name, the value, and whether
 * it is matched as single or multi select.
 */
package com.cyrelix.ops.model.adsearch;

import io.swagger.annotations.ApiModelProperty;

/**
 * 高级搜索查询参数
 */
public class SearchParam {

    @ApiModelProperty("查询field")
    private String name;

    @ApiModelProperty(value = "查询值", notes = "多选使用','分隔")
    private String value;

    /**
     * Stays MSEARCH only when the no-argument constructor is used and no type is set; the
     * three-argument constructor takes its type argument as it is.
     */
    @ApiModelProperty(value = "查询项类型", notes = "MSEARCH：多选，SEARCH：单选,默认MSEARCH")
    private ParamTypeEnum type = ParamTypeEnum.MSEARCH;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public ParamTypeEnum getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(ParamTypeEnum type) {
        this.type = type;
    }

    public SearchParam(String name, String value, ParamTypeEnum type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public SearchParam() {
    }
}
