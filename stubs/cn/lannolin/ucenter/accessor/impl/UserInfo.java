// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.accessor.impl.UserInfo, written from the callers.
package cn.lannolin.ucenter.accessor.impl;

import java.util.Map;

/**
 * User data of a login, cached as JSON under lifecycle:user:info:basic:&lt;userId&gt;; also handed to
 * Velocity templates and MyBatis statements as "user".
 */
public class UserInfo {

    private Long id;
    private String name;
    private String phone;
    private String email;
    private String trueName;
    private boolean admin;
    private Long adOrgId;
    /** locale key, e.g. zh_CN */
    private String language;
    private Long adClientId;
    /** see UserScopeEnum */
    private String scope;
    private Long securityGrade;
    private boolean guest;
    private String needResetPwd;
    private boolean active;
    /** values of the AD_USER_ATTR attributes */
    private Map<String, Object> attributes;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Long getAdOrgId() {
        return adOrgId;
    }

    public void setAdOrgId(Long adOrgId) {
        this.adOrgId = adOrgId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Long getAdClientId() {
        return adClientId;
    }

    public void setAdClientId(Long adClientId) {
        this.adClientId = adClientId;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getSecurityGrade() {
        return securityGrade;
    }

    public void setSecurityGrade(Long securityGrade) {
        this.securityGrade = securityGrade;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public String getNeedResetPwd() {
        return needResetPwd;
    }

    public void setNeedResetPwd(String needResetPwd) {
        this.needResetPwd = needResetPwd;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
