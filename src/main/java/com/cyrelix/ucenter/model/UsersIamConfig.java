package com.cyrelix.ucenter.model;

import java.util.Date;
import lombok.Data;

/**
 * A row of USERS_IAM_CONFIG: an access key / secret key pair of a user for ticket logins.
 */
@Data
public class UsersIamConfig {

    /**
     * One row per key pair of a user; the pair is read together for a ticket login.
     */
    private Long id;
    private Long userId;
    private String accessKey;
    private String secretKey;
    /** null: never expires */
    private Date expiration;
    /** Y/N */
    private String isActive;
}
