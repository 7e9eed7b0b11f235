package com.cyrelix.nea.core.web.pojo;

/**
 * 界面对象
 *
 * 单个过滤条件：column 为 "TABLE.COLUMN"，condition 为字符串或值的列表
 */
public class UIObj2ofFilter {

    private String column;

    private String desc;

    private String type;

    private Object condition;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getCondition() {
        return condition;
    }

    public void setCondition(Object condition) {
        this.condition = condition;
    }
}
