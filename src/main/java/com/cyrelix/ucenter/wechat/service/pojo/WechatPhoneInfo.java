package com.cyrelix.ucenter.wechat.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * phone_info of getuserphonenumber: the phone number with its country code, and without it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WechatPhoneInfo {

    private String phoneNumber;

    private String purePhoneNumber;

    private String countryCode;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPurePhoneNumber() {
        return purePhoneNumber;
    }

    public void setPurePhoneNumber(String purePhoneNumber) {
        this.purePhoneNumber = purePhoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
