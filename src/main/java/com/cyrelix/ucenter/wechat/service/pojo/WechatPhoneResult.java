/*
 * Answer of the phone-number call. errcode and errmsg are read as strings and phone_info into
 * WechatPhoneInfo, while unknown fields are ignored so extra answer fields don't break parsing.
 */
package com.cyrelix.ucenter.wechat.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Answer of wxa/business/getuserphonenumber; errcode 0 on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class WechatPhoneResult {

    @JsonProperty("errcode")
    private String errCode;

    @JsonProperty("errmsg")
    private String errMsg;

    @JsonProperty("phone_info")
    private WechatPhoneInfo wechatPhoneInfo;
}
