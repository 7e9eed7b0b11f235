/*
 * Binds properties under the "portal" prefix onto these fields, with Lombok generating accessors;
 * for example portal.bad-urls fills badUrls.
 */
package com.cyrelix.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "portal")
@Data
public class BaseConfig {
    private String nea;
    private String isValToken;
    private String valTokenUrl;
    private String configUrl;
    private String badUrls;
    private Boolean isValLicense;
    // 不缓存的URL
    public String noCacheUrls;
    // 开启验证码
    private Boolean validCodeOpen;
    // 输入错误超过配置参数值,需要输入验证码
    private Integer loginErrorCount;
    private String defaultPageUrls;
    /**
     * Primitive, so it is false when unset, while the Boolean and Integer fields stay null.
     */
    private boolean skipDbVersionCheck;

}
