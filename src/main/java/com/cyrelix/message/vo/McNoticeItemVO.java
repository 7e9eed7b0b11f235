package com.cyrelix.message.vo;

import lombok.Data;

/**
 * A notice item as shown to its user.
 */
@Data
public class McNoticeItemVO {

    private Long id;

    private String messageId;

    private String title;

    private String content;

    /**
     * 消息状态: 1 unread, 2 read, 3 timeout
     */
    private String status;

    /**
     * Times are sent as formatted text rather than Date values.
     */
    private String creationTime;

    private String modifiedTime;
}
