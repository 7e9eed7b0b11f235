package com.cyrelix.ucenter.wechat.service.dto;

import com.cyrelix.ucenter.wechat.service.pojo.WechatRGB;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of getwxacodeunlimit, in WeChat's names; unset values are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WechatQrcodeDTO {

    private String scene;

    private String page;

    @JsonProperty("check_path")
    private boolean checkPath;

    @JsonProperty("auto_color")
    private boolean autoColor;

    @JsonProperty("is_hyaline")
    private boolean hyaline;

    @JsonProperty("line_color")
    private WechatRGB wechatRGB;

    @JsonProperty("env_version")
    private String envVersion;

    private int width;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    @JsonProperty("check_path")
    public boolean isCheckPath() {
        return checkPath;
    }

    public void setCheckPath(boolean checkPath) {
        this.checkPath = checkPath;
    }

    @JsonProperty("auto_color")
    public boolean isAutoColor() {
        return autoColor;
    }

    public void setAutoColor(boolean autoColor) {
        this.autoColor = autoColor;
    }

    @JsonProperty("is_hyaline")
    public boolean isHyaline() {
        return hyaline;
    }

    public void setHyaline(boolean hyaline) {
        this.hyaline = hyaline;
    }

    @JsonProperty("line_color")
    public WechatRGB getWechatRGB() {
        return wechatRGB;
    }

    public void setWechatRGB(WechatRGB wechatRGB) {
        this.wechatRGB = wechatRGB;
    }

    @JsonProperty("env_version")
    public String getEnvVersion() {
        return envVersion;
    }

    public void setEnvVersion(String envVersion) {
        this.envVersion = envVersion;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
