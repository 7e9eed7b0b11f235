package com.cyrelix.message.model;

import java.util.Date;

import lombok.Data;

/**
 * A notice message as it was received, table MC_NOTICE_HISTORY.
 */
@Data
public class McNoticeHistory {

    private Long id;

    private Long userId;

    /**
     * The sender's message id, a string rather than a row id of this table.
     */
    private String messageId;

    /**
     * messaging type the message came with
     */
    private String messagingType;

    private String content;

    private Date creationDate;
}
