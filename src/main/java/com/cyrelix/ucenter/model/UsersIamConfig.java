package com.cyrelix.ucenter.model;

import java.util.Date;

/**
 * A row of USERS_IAM_CONFIG: an access key / secret key pair of a user for ticket logins.
 */
public class UsersIamConfig {

    private Long id;
    private Long userId;
    private String accessKey;
    private String secretKey;
    /** null: never expires */
    private Date expiration;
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

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }
}
