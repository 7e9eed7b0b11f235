/*
 * Describes how one KV cell is set up: its sort order, its grid width, a label for each
 * I18NShortEnum language, the value, a flag for hiding it, lists of Condition styling rules and
 * FormatterCondition formatting rules, and an expression. The map and lists start empty rather
 * than null, so the getters return usable collections until a setter replaces them.
 */
package com.cyrelix.ops.model.template.kvblock;

import com.cyrelix.ops.base.I18NShortEnum;
import com.cyrelix.ops.model.template.Condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KV图表设置
 */
public class KVBlockSetting {

    /**
     * 排序
     */
    private int sort;

    /**
     * 显示的列数
     */
    private int col = 4;

    /**
     * 显示的字段名称
     */
    Map<I18NShortEnum, String> field = new HashMap<>();

    /**
     * 显示的值
     */
    private String value;

    /**
     * 内容是否可控制隐藏
     */
    private Boolean hideValue = false;

    /**
     * 样式控制
     */
    private List<Condition> classes = new ArrayList<>();

    /**
     * 格式化
     */
    private List<FormatterCondition> formatter = new ArrayList<>();

    /**
     * 字段的expression
     */
    private String expression;

    public int getSort() {
        return sort;
    }

    /**
     * col is a primitive int with a default of 4. Unlike KVBlock's Integer col, it can never be
     * null.
     */
    public int getCol() {
        return col;
    }

    /**
     * Returns the live map, so a caller that puts entries into it changes this setting's labels
     * directly.
     */
    public Map<I18NShortEnum, String> getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    /**
     * hideValue starts false, but setHideValue accepts null, so this getter can return null.
     */
    public Boolean getHideValue() {
        return hideValue;
    }

    public List<Condition> getClasses() {
        return classes;
    }

    public List<FormatterCondition> getFormatter() {
        return formatter;
    }

    public String getExpression() {
        return expression;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Each collection setter stores the given object by reference. Passing null replaces the empty
     * default, and the getter then returns null.
     */
    public void setField(Map<I18NShortEnum, String> field) {
        this.field = field;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setHideValue(Boolean hideValue) {
        this.hideValue = hideValue;
    }

    public void setClasses(List<Condition> classes) {
        this.classes = classes;
    }

    public void setFormatter(List<FormatterCondition> formatter) {
        this.formatter = formatter;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
