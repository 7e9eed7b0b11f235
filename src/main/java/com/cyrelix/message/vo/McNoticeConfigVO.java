/*
 * Carries the list of message groups a user subscribes to.
 */
package com.cyrelix.message.vo;

import java.util.List;

import lombok.Data;

@Data
public class McNoticeConfigVO {
    /**
     * 订阅消息组别的列表
     */
    private List<String> subscribeList;
}
