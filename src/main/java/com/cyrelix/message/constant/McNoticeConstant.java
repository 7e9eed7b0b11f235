/*
 * Default paging values, starting at page one with ten rows per page.
 */
package com.cyrelix.message.constant;

public interface McNoticeConstant {

    /**
     * 默认初始页码
     */
    Integer DEFAULT_START_PAGE = 1;

    /**
     * 默认分页大小
     */
    Integer DEFAULT_PAGE_SIZE = 10;


}
