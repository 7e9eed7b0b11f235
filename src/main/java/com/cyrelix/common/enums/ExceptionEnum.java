package com.cyrelix.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Error kinds of the business services; the code is sent to the front end as the error type.
 */
@Getter
@AllArgsConstructor
public enum ExceptionEnum {

    /**
     * Codes must stay unique because BusinessException carries the code as its status; 2xxx are
     * storage errors, 3xxx SSE errors.
     */
    CUSTOM_ERROR(9999, "自定义错误"),

    OSS_PROCESS_ERROR(2001, "业务执行异常"),

    OSS_PUT_INVALID_TYPE_ERROR(2002, "无效的文件类型"),

    OSS_PUT_INVALID_ORIGIN_TYPE_ERROR(2003, "无效的原始文件类型"),

    OSS_PUT_LOW_QUALITY_ERROR(2004, "图片质量过低"),

    OSS_RESOURCE_READ_ERROR(2005, "资源读取错误"),

    OSS_RESOURCE_NO_MATCH_ERROR(2006, "资源未匹配"),

    OSS_RESOURCE_SETTING_ERROR(2007, "资源配置错误"),

    SSE_UNKNOWN_EMITTER(3001, "未知的SSE连接"),
    ;

    private final Integer code;

    private final String message;
}
