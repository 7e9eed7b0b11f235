package com.cyrelix.ucenter.wechat;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import lombok.Getter;
import lombok.Setter;

/**
 * The WeChat mini program of the QR-code login: wechat.app-id and wechat.app-secret.
 */
@Component
@ConfigurationProperties(prefix = "wechat")
@Getter
@Setter
public class WechatProperties {

    /**
     * Bound from wechat.app-id; renaming the field changes the key it reads.
     */
    private String appId;

    private String appSecret;
}
