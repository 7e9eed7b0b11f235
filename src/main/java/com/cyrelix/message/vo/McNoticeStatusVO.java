/*
 * A user's unread notice count and last update time, with the time carried as text.
 */
package com.cyrelix.message.vo;

import lombok.Data;

@Data
public class McNoticeStatusVO {

    /**
     * 未读消息数据
     */
    private Long unreadCount;

    /**
     * 最后更新时间
     */
    private String lastModifiedTime;
}
