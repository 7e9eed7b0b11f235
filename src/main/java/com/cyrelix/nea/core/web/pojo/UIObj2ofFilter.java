/*
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.cyrelix.nea.core.web.pojo;

import lombok.Data;

/**
 * 界面对象
 *
 * 单个过滤条件：column 为 "TABLE.COLUMN"，condition 为字符串或值的列表
 */
@Data
public class UIObj2ofFilter {

    private String column;

    private String desc;

    private String type;

    /**
     * Typed Object so one field can hold a string or a list.
     */
    private Object condition;
}
