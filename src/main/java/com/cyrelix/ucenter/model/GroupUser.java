package com.cyrelix.ucenter.model;

import lombok.Data;

/**
 * A row of GROUPUSER: user USERID in group GROUPID.
 */
@Data
public class GroupUser {

    private Long id;
    private Long groupId;
    private Long userId;
}
