package com.cyrelix.ucenter.wechat.service.pojo;

/**
 * Line colour of a QR code, e.g. {"r":0,"g":0,"b":0} (lifecycle.user.wechat.qrcode.rgb).
 */
public class WechatRGB {

    private int r;

    private int g;

    private int b;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getG() {
        return g;
    }

    public void setG(int g) {
        this.g = g;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }
}
