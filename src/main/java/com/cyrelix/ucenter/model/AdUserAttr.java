package com.cyrelix.ucenter.model;

/**
 * A row of AD_USER_ATTR: a login attribute NAME whose value is read through the column link VALUE (e.g. USERS.EMAIL).
 */
public class AdUserAttr {

    private Long id;
    private String name;
    private String value;
    /** Y/N */
    private String isActive;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }
}
