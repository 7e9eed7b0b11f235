package com.cyrelix.ucenter.wechat.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Error answer of getwxacodeunlimit (a JSON body instead of the image).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class WechatQrcodeResult {

    /**
     * Text, as in WechatPhoneResult, so compare with "0", not a number.
     */
    @JsonProperty("errcode")
    private String errCode;

    @JsonProperty("errmsg")
    private String errMsg;
}
