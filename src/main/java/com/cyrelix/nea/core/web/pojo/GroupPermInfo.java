/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these fields.
 */
package com.cyrelix.nea.core.web.pojo;

import lombok.Data;

/**
 * 组权限：groupperm 的一行（id, uiobj），name 为其目录指向的表名
 */
@Data
public class GroupPermInfo {

    private Long id;

    private String uiObj;

    private String name;
}
