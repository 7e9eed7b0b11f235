package com.cyrelix.ucenter.model;

/**
 * A row of GROUPUSER: user USERID in group GROUPID.
 */
public class GroupUser {

    private Long id;
    private Long groupId;
    private Long userId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
