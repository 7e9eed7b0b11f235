package com.cyrelix.nea.core.web.pojo;

/**
 * 组权限：groupperm 的一行（id, uiobj），name 为其目录指向的表名
 */
public class GroupPermInfo {

    private Long id;

    private String uiObj;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUiObj() {
        return uiObj;
    }

    public void setUiObj(String uiObj) {
        this.uiObj = uiObj;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
