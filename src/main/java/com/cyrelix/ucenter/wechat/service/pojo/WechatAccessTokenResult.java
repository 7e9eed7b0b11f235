package com.cyrelix.ucenter.wechat.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of cgi-bin/token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WechatAccessTokenResult {

    @JsonProperty("access_token")
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
