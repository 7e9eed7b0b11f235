/*
 * Maps the code string of a search field type to one of three constants, each with a code and a
 * desc. Both lookups compare codes exactly, case included, and fall back to SEARCH when nothing
 * matches, null included.
 */
package com.cyrelix.ops.model.adsearch;

import com.cyrelix.common.enums.IEnum;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下拉框字段类型
 */
public enum ParamTypeEnum implements IEnum<String> {

    TEXT("text", "@text@"), MSEARCH("multi-search", "@multiSearch@"), SEARCH("search", "@search@");

    private static final Logger log = LoggerFactory.getLogger(ParamTypeEnum.class);

    private String code;
    private String desc;

    ParamTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Example: find("multi-search") gives MSEARCH, while find("Text") or find(null) gives SEARCH.
     */
    public static ParamTypeEnum find(String key) {
        return Arrays.stream(ParamTypeEnum.values()).filter(typeEnum -> typeEnum.getCode().equals(key))
                .findFirst()
                .orElse(SEARCH);
    }

    /**
     * Jackson hands the raw JSON string to this method, so an unknown code deserializes as SEARCH
     * instead of failing.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static ParamTypeEnum from(String code) {
        for (ParamTypeEnum type : ParamTypeEnum.values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return SEARCH;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
