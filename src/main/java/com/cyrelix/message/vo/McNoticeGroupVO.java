package com.cyrelix.message.vo;

import lombok.Data;

/**
 * A notice group as shown to its user, with its most recent item.
 */
@Data
public class McNoticeGroupVO {

    /**
     * Id of the McNoticeGroup row.
     */
    private Long id;

    /**
     * 消息组别名称
     */
    private String group;

    /**
     * 最近一条消息
     */
    private McNoticeItemVO recentItem;

    /**
     * 最后更新时间
     */
    private String lastModifiedTime;
}
