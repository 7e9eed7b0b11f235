/*
 * Request body for creating a mini program code. Jackson writes WeChat's field names, and NON_NULL
 * leaves out a null scene, page, envVersion or line colour. The boolean and int fields are always
 * written, since primitives are never null; a width of 0 is sent as 0.
 */
package com.cyrelix.ucenter.wechat.service.dto;

import com.cyrelix.ucenter.wechat.service.pojo.WechatRGB;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Body of getwxacodeunlimit, in WeChat's names; unset values are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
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
}
