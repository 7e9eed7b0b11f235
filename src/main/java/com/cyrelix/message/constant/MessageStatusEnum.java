/*
 * Maps the message status codes "1", "2" and "3" to unread, read and timeout, and parses a code
 * string back to its constant.
 */
package com.cyrelix.message.constant;

import cn.lannolin.messaging.exception.MessagingSupportException;

import org.springframework.util.StringUtils;

public enum MessageStatusEnum {

    UNREAD("1"),

    READ("2"),

    TIMEOUT("3");

    private String status;

    MessageStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns null for null or empty input; otherwise it scans all constants, comparing codes
     * case-insensitively. For an unknown code it calls MessagingSupportException.throwException
     * and then returns null.
     */
    public static MessageStatusEnum parseStatus(String status) {
        if (StringUtils.isEmpty(status)) {
            return null;
        }
        MessageStatusEnum[] messageStatusEnums = values();
        for (MessageStatusEnum messageStatusEnum : messageStatusEnums) {
            if (messageStatusEnum.status.equalsIgnoreCase(status)) {
                return messageStatusEnum;
            }
        }
        MessagingSupportException.throwException("message status: " + status + " not found");
        return null;
    }
}
