/*
 * Plain Lombok data holder for one menu row. @Data generates its getters, setters, equals,
 * hashCode and toString, and the class has no logic.
 */
package com.cyrelix.ucenter.model;

import lombok.Data;

/**
 * A row of B_MENU.
 */
@Data
public class BMenu {

    private Long id;
    private Long parentId;
    private String name;
    private String code;
    private String url;
    private String icon;
    private String target;
    private String renderType;
    private String floatType;
    private Long seq;
    private String schema;
    private String imageUrl;
    private String style;
    private String textStyle;
}
