package com.cyrelix.nea.core.web.pojo;

/**
 * 用户：users 的一行（id, name）
 */
public class UserInfo {

    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
