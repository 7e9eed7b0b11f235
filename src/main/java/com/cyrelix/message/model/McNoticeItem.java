package com.cyrelix.message.model;

import java.util.Date;

import lombok.Data;

/**
 * One notice received by one user in one of its groups, table MC_NOTICE_ITEM.
 */
@Data
public class McNoticeItem {

    private Long id;

    /**
     * Id of the McNoticeGroup row the item belongs to.
     */
    private Long groupId;

    private Long userId;

    /**
     * 消息id, given by the sender
     */
    private String messageId;

    private String title;

    private String content;

    /**
     * see MessageStatusEnum: 1 unread, 2 read, 3 timeout
     */
    private String status;

    private Date creationDate;

    private Date modifiedDate;
}
