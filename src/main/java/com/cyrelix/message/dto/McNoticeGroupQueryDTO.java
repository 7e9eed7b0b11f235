package com.cyrelix.message.dto;

import com.cyrelix.message.constant.McNoticeConstant;

import lombok.Data;

/**
 * Filter and page of a notice group query; pages are counted from 1.
 */
@Data
public class McNoticeGroupQueryDTO {

    /**
     * These defaults apply when a request leaves the paging fields out; a value sent explicitly
     * replaces them.
     */
    private Integer pageNum = McNoticeConstant.DEFAULT_START_PAGE;

    private Integer pageSize = McNoticeConstant.DEFAULT_PAGE_SIZE;

    /**
     * 消息组别名称, all groups when empty
     */
    private String group;
}
