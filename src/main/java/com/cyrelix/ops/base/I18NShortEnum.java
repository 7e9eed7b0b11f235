/*
 * Lists three language short codes, each with a description and the code Jackson writes for it.
 * convert maps a code string back to its constant, or falls back to ZH_CN.
 */
package com.cyrelix.ops.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum  I18NShortEnum {

    /**
     * 英文
     */
    @JsonProperty("en_us")
    EN_US("英文", "en_us"),
    /**
     * 简体中文
     */
    @JsonProperty("zh_cn")
    ZH_CN("简体中文", "zh_cn"),
    /**
     * 日文
     */
    @JsonProperty("jp")
    JP("日文", "jp");

    private static final Logger log = LoggerFactory.getLogger(I18NShortEnum.class);

    private String desc;

    private String code;

    I18NShortEnum(String desc, String code){
        this.desc = desc;
        this.code = code;
    }

    /**
     * Matching is exact and case sensitive: "jp" gives JP, while "JP", "zh-CN" or null log an
     * error and return ZH_CN.
     */
    public static I18NShortEnum convert(String langCode){
        for (I18NShortEnum ele : I18NShortEnum.values()) {
            if(ele.getCode().equals(langCode)){
                return ele;
            }
        }
        log.error("未发现当前语言简写对应的枚举类型,使用默认语言类型中文");
        return I18NShortEnum.ZH_CN;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
