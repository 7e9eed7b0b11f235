/*
 * JSON-bound holder for a list of UIObj2ofList entries joined by a combine keyword, plus an
 * attached UIObj2ofObject.
 */
package com.cyrelix.nea.core.web.pojo;

import com.cyrelix.nea.core.web.constant.ConditionEnum;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 界面对象
 *
 * 多个过滤条件 By 多个控件
 */
public class UIObj2 {

    @JsonProperty("list")
    private List<UIObj2ofList> list;

    /**
     * Defaults to "OR" from ConditionEnum, so it stays OR when the JSON omits combine.
     */
    @JsonProperty("combine")
    private String combine = ConditionEnum.OR.getCondition();

    /**
     * Bound to the JSON key "contains", not "object".
     */
    @JsonProperty("contains")
    private UIObj2ofObject object;

    public List<UIObj2ofList> getList() {
        return list;
    }

    public void setList(List<UIObj2ofList> list) {
        this.list = list;
    }

    public String getCombine() {
        return combine;
    }

    public void setCombine(String combine) {
        this.combine = combine;
    }

    public UIObj2ofObject getObject() {
        return object;
    }

    public void setObject(UIObj2ofObject object) {
        this.object = object;
    }
}
