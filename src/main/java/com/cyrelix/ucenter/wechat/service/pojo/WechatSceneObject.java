/*
 * Holds a scan flag and a phone number through plain getters and setters with no checks.
 */
package com.cyrelix.ucenter.wechat.service.pojo;

/**
 * 扫码后参数
 */
public class WechatSceneObject {
    /**
     * Starts false and phoneNumber starts null until set.
     */
    private boolean scan;
    private String phoneNumber;

    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
