package com.cyrelix.ucenter.model;

import lombok.Data;

/**
 * A row of USERS_PROXY: the user USER_ID acts for the user of the same NAME.
 */
@Data
public class UsersProxy {

    private Long id;
    /**
     * The acting user; name is matched against the NAME of the user acted for.
     */
    private Long userId;
    private String name;
    /** Y/N */
    private String isActive;
}
