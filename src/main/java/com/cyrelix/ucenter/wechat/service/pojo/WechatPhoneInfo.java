package com.cyrelix.ucenter.wechat.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * phone_info of getuserphonenumber: the phone number with its country code, and without it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class WechatPhoneInfo {

    /**
     * No renaming here: the JSON keys must be phoneNumber, purePhoneNumber and countryCode as
     * written.
     */
    private String phoneNumber;

    private String purePhoneNumber;

    private String countryCode;
}
