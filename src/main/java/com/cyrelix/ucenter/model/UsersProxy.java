package com.cyrelix.ucenter.model;

/**
 * A row of USERS_PROXY: the user USER_ID acts for the user of the same NAME.
 */
public class UsersProxy {

    private Long id;
    private Long userId;
    private String name;
    /** Y/N */
    private String isActive;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }
}
