/*
 * Declares WeChat access-token retrieval, phone-number lookup by code, and QR code image
 * generation.
 */
package com.cyrelix.ucenter.wechat.service;

import com.cyrelix.ucenter.wechat.service.pojo.WechatPhoneInfo;

public interface WechatService {

    public String getAccessToken();

    public WechatPhoneInfo getPhoneNumber(String code);

    public byte[] getQrCode(String scene);
}
