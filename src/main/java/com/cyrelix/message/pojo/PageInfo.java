package com.cyrelix.message.pojo;

import lombok.Data;

/**
 * Paging info of a query result; pages are counted from 1.
 */
@Data
public class PageInfo {

    /**
     * pageNum and pageSize echo the query; total counts all matching rows, not just this page.
     */
    private Integer pageNum;

    private Integer pageSize;

    /**
     * 总条数
     */
    private Long total;
}
