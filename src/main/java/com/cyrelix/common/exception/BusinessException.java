package com.cyrelix.common.exception;

import com.cyrelix.common.enums.ExceptionEnum;
import com.cyrelix.common.enums.StatusCodeEnum;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Unchecked error of the business services; status is the code of the error kind.
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;

    /**
     * @param kind error kind
     * @param args details; the message is the details (joined by ", "), or the kind's message
     *             when there are none
     */
    public BusinessException(ExceptionEnum kind, Object... args) {
        // Details take precedence over the kind's message: (OSS_PUT_INVALID_TYPE_ERROR, "gif", 3)
        // gives "gif, 3"; with no details it is "无效的文件类型".
        super(message(kind.getMessage(), args));
        this.status = kind.getCode();
    }

    public BusinessException(StatusCodeEnum statusCode, String message) {
        super(message);
        this.status = statusCode.getCode();
    }

    public int getStatus() {
        return status;
    }

    private static String message(String def, Object[] args) {
        // A null array comes from passing (Object[]) null; it falls back to def like an empty one.
        if (args == null || args.length == 0) {
            return def;
        }
        // String.valueOf writes a null detail as "null".
        return Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
