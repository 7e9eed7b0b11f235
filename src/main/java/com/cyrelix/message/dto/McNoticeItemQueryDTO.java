package com.cyrelix.message.dto;

import com.cyrelix.message.constant.McNoticeConstant;

import lombok.Data;

/**
 * Filter and page of a notice item query; pages are counted from 1.
 */
@Data
public class McNoticeItemQueryDTO {

    /**
     * These defaults apply when a request leaves the paging fields out; a value sent explicitly
     * replaces them.
     */
    private Integer pageNum = McNoticeConstant.DEFAULT_START_PAGE;

    private Integer pageSize = McNoticeConstant.DEFAULT_PAGE_SIZE;

    /**
     * 消息状态 (MessageStatusEnum), all states when empty
     */
    private String status;
}
