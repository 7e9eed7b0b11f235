/*
 * Names the business module a resource belongs to, each by a code and a description.
 */
package com.cyrelix.ops.model.mresource;

import com.cyrelix.common.enums.IEnum;
import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * 业务数据模块
 *
 */
public enum ResourceModuleEnum implements IEnum<String> {

    /**
     * 商品资料
     */
    PRODUCT("product", "商品资料"),

    MODEL("model", "模特"),


    DISPLAY("display", "陈列"),


    COMMON("common", "其他业务资源"),


    BRAND("brand", "品牌pdf"),

    CUSTOMER("customer", "客户资源"),





    /**
     * 未知
     */
    UNKNOWN("unknown","resource-unknown"),

    ;

    private String code;

    private String desc;

    ResourceModuleEnum(String code, String desc){
        this.code = code;
        this.desc = desc;
    }

    @JsonCreator
    public static ResourceModuleEnum from(String code){
        for (ResourceModuleEnum type: values()){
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
