package com.cyrelix.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Status codes telling the front end how to show a message.
 */
@Getter
@AllArgsConstructor
public enum StatusCodeEnum {

    /**
     * 自动消失的提示
     */
    AUTO_DISAPPEAR_PROMPT(1001, "自动消失的提示"),
    /**
     * BusinessException(StatusCodeEnum, String) takes only the code from here; its text comes from
     * the caller.
     */
    ;

    private final Integer code;

    private final String message;
}
