package com.cyrelix.ucenter.wechat.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of wxa/business/getuserphonenumber; errcode 0 on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WechatPhoneResult {

    @JsonProperty("errcode")
    private String errCode;

    @JsonProperty("errmsg")
    private String errMsg;

    @JsonProperty("phone_info")
    private WechatPhoneInfo wechatPhoneInfo;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public WechatPhoneInfo getWechatPhoneInfo() {
        return wechatPhoneInfo;
    }

    public void setWechatPhoneInfo(WechatPhoneInfo wechatPhoneInfo) {
        this.wechatPhoneInfo = wechatPhoneInfo;
    }
}
