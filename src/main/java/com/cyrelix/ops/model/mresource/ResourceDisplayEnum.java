/*
 * Lists how a product resource is displayed, with each constant pairing a lowercase code and a
 * description. Both lookups scan the constants in declaration order and fall back to UNKNOWN, so
 * an unmatched code never yields null or an exception.
 */
package com.cyrelix.ops.model.mresource;

import com.cyrelix.common.enums.IEnum;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

/**
 * 资源展示方式
 *
 */
public enum ResourceDisplayEnum implements IEnum<String> {

    /**
     * 普通产品图片
     */
    IMAGE_NORMAL("image-normal", "普通图"),

    /**
     * 长图
     */
    IMAGE_LONG("image-long", "长图"),

    /**
     * 自旋图
     */
    IMAGE_SPIN("image-spin", "自旋图"),

    /**
     * 普通pdf
     */
    PDF_NORMAL("pdf-normal", "普通pdf"),

    /**
     * 转为图片格式 pdf
     */
    PDF_IMAGE("pdf-image", "转至为图片的pdf"),

    MEDIA_NORMAL("media-normal", "普通媒体"),


    /**
     * 未知
     */
    UNKNOWN("unknown","resource-unknown"),
    ;

    private String code;

    private String desc;

    ResourceDisplayEnum(String code, String desc){
        this.code = code;
        this.desc = desc;
    }

    /**
     * Compares case-sensitively, so "pdf-image" gives PDF_IMAGE, but "PDF-IMAGE" or null gives
     * UNKNOWN.
     */
    public static ResourceDisplayEnum find(String key){
        return Arrays.stream(values()).filter(typeEnum-> typeEnum.getCode()
                .equals(key)).findFirst().orElse(UNKNOWN);
    }

    @JsonCreator
    public static ResourceDisplayEnum from(String code){
        for (ResourceDisplayEnum type: values()){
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
