package com.cyrelix.ucenter.wechat.service.pojo;

import lombok.Data;

/**
 * Line colour of a QR code, e.g. {"r":0,"g":0,"b":0} (lifecycle.user.wechat.qrcode.rgb).
 */
@Data
public class WechatRGB {

    /**
     * Written as keys r, g, b; nothing here bounds the values.
     */
    private int r;

    private int g;

    private int b;
}
