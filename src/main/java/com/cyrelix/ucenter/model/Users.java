package com.cyrelix.ucenter.model;

import java.util.Date;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * A row of USERS.
 */
@Data
public class Users {

    private Long id;
    private Long adClientId;
    private Long adOrgId;
    private String name;
    private String trueName;
    private String email;
    private String phone;
    /** plain password, kept only when lifecycle.user.password.plain.enable */
    private String password;
    /** hash of pwdRand + password (PwdEncryptor) */
    private String passwordHash;
    private String pwdRand;
    /** Y/N */
    private String isActive;
    /** Y/N */
    private String isAdmin;
    /** security grade */
    private Long sgrade;
    /** locale key, e.g. zh_CN */
    private String language;
    /** B_LANGUAGE id */
    @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
    private Long bLanguageId;
    /** see UserScopeEnum: inter / exter */
    private String scope;
    /** Y/N */
    private String needResetPwd;
    private Date lastPwdModifiedDate;
    private Date modifiedDate;

    /**
     * By JavaBeans naming, only getbLanguageId and setbLanguageId map to the property bLanguageId;
     * getBLanguageId would map to BLanguageId.
     */
    public Long getbLanguageId() {
        return bLanguageId;
    }

    public void setbLanguageId(Long bLanguageId) {
        this.bLanguageId = bLanguageId;
    }
}
