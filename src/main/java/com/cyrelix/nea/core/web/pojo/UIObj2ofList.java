/*
 * JSON-bound group of UIObj2ofFilter entries joined by a combine keyword, with a negation flag
 * read from "isnot".
 */
package com.cyrelix.nea.core.web.pojo;

import com.cyrelix.nea.core.web.constant.ConditionEnum;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 界面对象
 *
 * 单个过滤条件 By 单个控件
 */
public class UIObj2ofList {

    @JsonProperty("filter")
    private List<UIObj2ofFilter> filterList;

    /**
     * Defaults to "AND", the opposite of UIObj2's "OR" default, and stays so when the JSON omits
     * combine.
     */
    @JsonProperty("combine")
    private String combine = ConditionEnum.AND.getCondition();

    /**
     * Read from the JSON key "isnot"; false when absent.
     */
    @JsonProperty("isnot")
    private boolean not;

    public List<UIObj2ofFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<UIObj2ofFilter> filterList) {
        this.filterList = filterList;
    }

    public String getCombine() {
        return combine;
    }

    public void setCombine(String combine) {
        this.combine = combine;
    }

    public boolean isNot() {
        return not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }
}
