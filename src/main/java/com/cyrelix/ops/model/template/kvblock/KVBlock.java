/*
 * Carries one displayed key-value cell for the API model: a label, its content, a flag for whether
 * the content can be hidden, a grid width and style class names. Plain getters and setters expose
 * every field with no checks.
 */
package com.cyrelix.ops.model.template.kvblock;

import io.swagger.annotations.ApiModelProperty;

/**
 * 图表模版模型
 */
public class KVBlock {

    /**
     * 显示名称
     */
    @ApiModelProperty("显示名称")
    private String field;

    /**
     * 显示内容
     */
    @ApiModelProperty("显示内容")
    private String value;

    /**
     * 显示内容是否可控制隐藏
     */
    @ApiModelProperty("内容是否可控制隐藏")
    private Boolean hideValue = false;

    /**
     * 栅格化数值
     */
    @ApiModelProperty(value = "栅格化数值", notes = "12格栅格化，默认4（一行3个显示单位）")
    private Integer col = 4;

    /**
     * 套用的样式
     */
    @ApiModelProperty(value = "套用的样式", notes = "使用<空格>分隔，例如 red-2 text-3")
    private String classes;

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public Boolean getHideValue() {
        return hideValue;
    }

    /**
     * col starts at 4 on a 12-column grid, per the annotation notes, so default cells fit three to
     * a row; any Integer, including null, can be set.
     */
    public Integer getCol() {
        return col;
    }

    public String getClasses() {
        return classes;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * hideValue starts false, but this setter accepts null, so code reading the Boolean must
     * handle null before unboxing it.
     */
    public void setHideValue(Boolean hideValue) {
        this.hideValue = hideValue;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public void setClasses(String classes) {
        this.classes = classes;
    }
}
