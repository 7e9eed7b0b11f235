package com.cyrelix.ucenter.model;

import java.util.Date;

/**
 * A row of USERS.
 */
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
    private Long bLanguageId;
    /** see UserScopeEnum: inter / exter */
    private String scope;
    /** Y/N */
    private String needResetPwd;
    private Date lastPwdModifiedDate;
    private Date modifiedDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAdClientId() {
        return adClientId;
    }

    public void setAdClientId(Long adClientId) {
        this.adClientId = adClientId;
    }

    public Long getAdOrgId() {
        return adOrgId;
    }

    public void setAdOrgId(Long adOrgId) {
        this.adOrgId = adOrgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getPwdRand() {
        return pwdRand;
    }

    public void setPwdRand(String pwdRand) {
        this.pwdRand = pwdRand;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public Long getSgrade() {
        return sgrade;
    }

    public void setSgrade(Long sgrade) {
        this.sgrade = sgrade;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Long getbLanguageId() {
        return bLanguageId;
    }

    public void setbLanguageId(Long bLanguageId) {
        this.bLanguageId = bLanguageId;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getNeedResetPwd() {
        return needResetPwd;
    }

    public void setNeedResetPwd(String needResetPwd) {
        this.needResetPwd = needResetPwd;
    }

    public Date getLastPwdModifiedDate() {
        return lastPwdModifiedDate;
    }

    public void setLastPwdModifiedDate(Date lastPwdModifiedDate) {
        this.lastPwdModifiedDate = lastPwdModifiedDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
