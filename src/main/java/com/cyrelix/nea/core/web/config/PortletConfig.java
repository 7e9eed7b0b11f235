/*
 * Serializable contract exposing a portlet's int id and name, with three int type codes.
 */
package com.cyrelix.nea.core.web.config;

import java.io.Serializable;

public interface PortletConfig extends Serializable {

    /**
     * type
     */
    int TYPE_LIST_DATA = 1;
    int TYPE_LIST_UI = 2;
    int TYPE_OBJECT_UI = 3;

    /**
     * portlet id
     */
    int getId();

    /**
     * portlet name
     */
    String getName();

}
