// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.accessor.impl.UserLoginInfo, written from the callers.
package cn.lannolin.ucenter.accessor.impl;

import cn.lannolin.ucenter.domain.pojo.TokenInfo;
import cn.lannolin.ucenter.service.UCenterBaseService;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.Objects;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The current login: user, login and token info. Held per request by UserManager; its attributes
 * are read and written through the user-centre service set by the session filter.
 */
@Getter
@Setter
public class UserLoginInfo {

    private UserInfo userInfo;
    private LoginInfo loginInfo;
    private TokenInfo tokenInfo;
    /** custom values of the page being served */
    private Map<String, Object> customer;

    @Getter(AccessLevel.NONE)
    @JsonIgnore
    private UCenterBaseService uCenterBaseService;

    @JsonIgnore
    public void setUCenterBaseService(UCenterBaseService uCenterBaseService) {
        this.uCenterBaseService = uCenterBaseService;
    }

    /**
     * @return the token of this login, the new one when it was refreshed; null without token info (a ticket login)
     */
    public String getToken() {
        return Objects.isNull(tokenInfo) ? null : tokenInfo.getToken();
    }

    public Long getUserId() {
        if (Objects.nonNull(userInfo) && Objects.nonNull(userInfo.getId())) {
            return userInfo.getId();
        }
        return Objects.isNull(loginInfo) ? null : loginInfo.getUserId();
    }

    /**
     * @return the locale key chosen at login, else the user's own language
     */
    public String getLanguage() {
        if (Objects.nonNull(loginInfo) && Objects.nonNull(loginInfo.getLanguage()) && !loginInfo.getLanguage().isEmpty()) {
            return loginInfo.getLanguage();
        }
        return Objects.isNull(userInfo) ? null : userInfo.getLanguage();
    }

    /**
     * @return the value of the login attribute, null when it is not set
     */
    public String getAttribute(String key) {
        return uCenterBaseService.getAttribute(key, getToken()).getValue();
    }

    public void putAttribute(String key, String value) {
        uCenterBaseService.putAttribute(key, value, getToken());
    }
}
