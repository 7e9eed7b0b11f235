/*
 * Names a resource's media type, which is pdf, video, image or voice, by code and description. The
 * find and from methods give the same result: the constant whose code equals the input exactly, or
 * UNKNOWN otherwise.
 */
package com.cyrelix.ops.model.mresource;

import com.cyrelix.common.enums.IEnum;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

/**
 * 资源类型
 *
 */
public enum ResourceTypeEnum implements IEnum<String> {

    /**
     * pdf
     */
    PDF("pdf", "@resource-pdf@"),

    VIDEO("video", "@resource-video@"),

    IMAGE("image", "@resource-image@"),

    VOICE("voice", "@resource-voice@"),


    /**
     * 未知
     */
    UNKNOWN("unknown","resource-unknown"),
    ;

    private String code;

    private String desc;

    ResourceTypeEnum(String code, String desc){
        this.code = code;
        this.desc = desc;
    }

    /**
     * This is the stream-based twin of from, so "Video" or null yields UNKNOWN rather than an
     * exception.
     */
    public static ResourceTypeEnum find(String key){
        return Arrays.stream(values()).filter(typeEnum-> typeEnum.getCode()
                .equals(key)).findFirst().orElse(UNKNOWN);
    }

    @JsonCreator
    public static ResourceTypeEnum from(String code){
        for (ResourceTypeEnum type: values()){
            if(type.code.equals(code)) return type;
        }
        return UNKNOWN;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }
}
