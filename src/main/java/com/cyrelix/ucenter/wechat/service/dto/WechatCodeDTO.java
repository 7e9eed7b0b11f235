package com.cyrelix.ucenter.wechat.service.dto;

import lombok.Data;

/**
 * Body of getuserphonenumber: the phone-number code of the mini program.
 */
@Data
public class WechatCodeDTO {

    /**
     * Serialized as "code", the name the request body carries.
     */
    private String code;
}
