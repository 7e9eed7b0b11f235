/*
 * Lombok @Data generates accessors, equals, hashCode and toString from both fields.
 */
package com.cyrelix.nea.core.web.pojo;

import lombok.Data;

/**
 * 用户组：groups 的一行（id, name）
 */
@Data
public class GroupInfo {

    private Long id;

    private String name;
}
