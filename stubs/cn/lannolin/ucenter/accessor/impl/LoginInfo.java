// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.accessor.impl.LoginInfo, written from the callers.
package cn.lannolin.ucenter.accessor.impl;

import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.web.UserAgent;

import java.util.Date;
import java.util.Map;

/**
 * One login of a user, cached as JSON in hash lifecycle:user:login:info:basic:&lt;token&gt; field "basic";
 * dates are written as epoch milliseconds.
 */
public class LoginInfo {

    private Long id;
    private Long userId;
    /** the name the user signed in with */
    private String loginName;
    private String name;
    private String phone;
    private String email;
    private String remoteHost;
    private Map<String, Object> attributes;
    private UserAgent userAgent;
    private Date lastAccessTime;
    private Date loginTime;
    private LoginEnum loginType;
    private String refreshToken;
    /** locale key chosen at login, null when none was chosen */
    private String language;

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

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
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

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public Date getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(Date lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public LoginEnum getLoginType() {
        return loginType;
    }

    public void setLoginType(LoginEnum loginType) {
        this.loginType = loginType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
