package com.cyrelix.ucenter.wechat.service.dto;

/**
 * Body of getuserphonenumber: the phone-number code of the mini program.
 */
public class WechatCodeDTO {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
