/*
 * Answer of the access-token call. Only access_token is read, into token; any other field of the
 * answer is ignored.
 */
package com.cyrelix.ucenter.wechat.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Answer of cgi-bin/token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class WechatAccessTokenResult {

    @JsonProperty("access_token")
    private String token;
}
