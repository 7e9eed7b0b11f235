package com.cyrelix.nea.core.web.pojo;

import java.util.List;

/**
 * 界面对象
 *
 * 选中的对象：值与其描述，两个列表一一对应
 */
public class UIObj2ofObject {

    private List<String> valueList;

    private List<String> descList;

    private boolean check;

    public List<String> getValueList() {
        return valueList;
    }

    public void setValueList(List<String> valueList) {
        this.valueList = valueList;
    }

    public List<String> getDescList() {
        return descList;
    }

    public void setDescList(List<String> descList) {
        this.descList = descList;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
