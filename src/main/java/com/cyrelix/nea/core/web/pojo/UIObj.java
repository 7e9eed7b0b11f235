package com.cyrelix.nea.core.web.pojo;

/**
 * 界面对象（旧格式，groupperm.uiobj 中的 JSON 数组的一项）：columnLinkStr 为空时 set 是过滤器的 XML，否则 value/desc 是选中的对象
 */
public class UIObj {

    private String columnLinkStr;

    private String value;

    private String desc;

    private String set;

    public String getColumnLinkStr() {
        return columnLinkStr;
    }

    public void setColumnLinkStr(String columnLinkStr) {
        this.columnLinkStr = columnLinkStr;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }
}
