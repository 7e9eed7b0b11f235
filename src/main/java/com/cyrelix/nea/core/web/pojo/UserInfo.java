/*
 * Lombok @Data generates accessors, equals, hashCode and toString from both fields.
 */
package com.cyrelix.nea.core.web.pojo;

import lombok.Data;

/**
 * 用户：users 的一行（id, name）
 */
@Data
public class UserInfo {

    private Long id;

    private String name;
}
