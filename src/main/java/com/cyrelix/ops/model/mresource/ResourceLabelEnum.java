/*
 * Names the labels a product resource can carry, such as cover, each by a code and a description.
 */
package com.cyrelix.ops.model.mresource;

import com.cyrelix.common.enums.IEnum;
import com.fasterxml.jackson.annotation.JsonCreator;

public enum ResourceLabelEnum implements IEnum<String> {

    /**
     * 主图
     */
    PRODUCT_COVER("cover", "主图"),

    PRODUCT_POSITIVE("positive", "侧挂图"),

    PRODUCT_SIDE("side", "正挂图"),

    /**
     * 未知
     */
    UNKNOWN("unknown","label-unknown"),

    ;

    private String code;

    private String desc;

    ResourceLabelEnum(String code, String desc){
        this.code = code;
        this.desc = desc;
    }

    @JsonCreator
    public static ResourceLabelEnum from(String code){
        for (ResourceLabelEnum type: values()){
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
