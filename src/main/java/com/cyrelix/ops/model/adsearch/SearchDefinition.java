/*
 * Describes one advanced-search item for a client: the label to show, the field to query, its
 * dropdown options, the default selections and the item type. The createSelect factories fill only
 * label, field and type and leave options and defaultChecked null, so callers set those through
 * the setters when a dropdown needs them. The nested SearchOption pairs a display text with a
 * value of any type.
 */
package com.cyrelix.ops.model.adsearch;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 高级搜索定义
 */
public class SearchDefinition {

    @ApiModelProperty("展示的项目名")
    private String label;

    @ApiModelProperty("查询field")
    private String field;

    @ApiModelProperty(value = "下拉框，列表数据", notes = "多选使用','分隔")
    private List<SearchOption> options;

    @ApiModelProperty(value = "下拉框默认选中值", notes = "多选使用','分隔")
    private List<String> defaultChecked;

    /**
     * Every construction goes through the five-argument constructor, which overwrites this initial
     * TEXT with its type argument.
     */
    @ApiModelProperty(value = "查询项类型", notes = "MSEARCH：多选，SEARCH：单选,默认MSEARCH")
    private ParamTypeEnum type = ParamTypeEnum.TEXT;

    /**
     * Without a type argument the item becomes a single-select SEARCH.
     */
    public static SearchDefinition createSelect(String label,
                                                String field) {
        return new SearchDefinition(label, field, null, null, ParamTypeEnum.SEARCH);
    }

    /**
     * The type string is resolved with ParamTypeEnum.find, so an unknown or null code also yields
     * SEARCH.
     */
    public static SearchDefinition createSelect(String label,
                                                String field,
                                                String type) {
        return new SearchDefinition(label, field, null, null, ParamTypeEnum.find(type));
    }

    /**
     * The given enum is stored as it is, null included.
     */
    public static SearchDefinition createSelect(String label,
                                                String field,
                                                ParamTypeEnum type) {
        return new SearchDefinition(label, field, null, null, type);
    }

    public String getLabel() {
        return label;
    }

    public String getField() {
        return field;
    }

    public List<SearchOption> getOptions() {
        return options;
    }

    public List<String> getDefaultChecked() {
        return defaultChecked;
    }

    public ParamTypeEnum getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setOptions(List<SearchOption> options) {
        this.options = options;
    }

    public void setDefaultChecked(List<String> defaultChecked) {
        this.defaultChecked = defaultChecked;
    }

    public void setType(ParamTypeEnum type) {
        this.type = type;
    }

    /**
     * The lists are stored by reference, so later changes to the caller's lists show in this
     * definition.
     */
    public SearchDefinition(String label,
                            String field,
                            List<SearchOption> options,
                            List<String> defaultChecked,
                            ParamTypeEnum type) {
        this.label = label;
        this.field = field;
        this.options = options;
        this.defaultChecked = defaultChecked;
        this.type = type;
    }

    /**
     * As a non-static inner class, a SearchOption can only be created with an enclosing
     * SearchDefinition instance.
     */
    class SearchOption {

        @ApiModelProperty("option显示label")
        private String text;

        @ApiModelProperty("option对应值")
        private Object value;

        public String getText() {
            return text;
        }

        public Object getValue() {
            return value;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public SearchOption(String text, Object value) {
            this.text = text;
            this.value = value;
        }
    }
}
