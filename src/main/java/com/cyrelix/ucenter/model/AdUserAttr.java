package com.cyrelix.ucenter.model;

import lombok.Data;

/**
 * A row of AD_USER_ATTR: a login attribute NAME whose value is read through the column link VALUE (e.g. USERS.EMAIL).
 */
@Data
public class AdUserAttr {

    private Long id;
    private String name;
    /**
     * A column link such as USERS.EMAIL, not a literal value.
     */
    private String value;
    /** Y/N */
    private String isActive;
}
