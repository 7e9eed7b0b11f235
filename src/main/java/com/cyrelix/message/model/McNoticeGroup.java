package com.cyrelix.message.model;

import java.util.Date;

import lombok.Data;

/**
 * One notice group (message category) of one user, table MC_NOTICE_GROUP; unique by user and group name.
 */
@Data
public class McNoticeGroup {

    private Long id;

    /**
     * Owner of the group; group names are unique per user, not across users.
     */
    private Long userId;

    /**
     * 消息组别名称 (column GROUP_NAME)
     */
    private String group;

    /**
     * 是否订阅 Y/N
     */
    private String isSubscribe;

    private Date creationDate;

    private Date modifiedDate;
}
