package com.cyrelix.common.enums;

/**
 * Status codes telling the front end how to show a message.
 */
public enum StatusCodeEnum {

    /**
     * 自动消失的提示
     */
    AUTO_DISAPPEAR_PROMPT(1001, "自动消失的提示"),
    ;

    private final Integer code;

    private final String message;

    StatusCodeEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
