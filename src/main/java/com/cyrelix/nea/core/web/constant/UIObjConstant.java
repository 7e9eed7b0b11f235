/*
 * Path templates under tab0_param; String.format(UI_OBJ_SQL_STR, "x") yields "tab0_param/x/sql".
 */
package com.cyrelix.nea.core.web.constant;

public interface UIObjConstant {

    String UI_OBJ_FILTER_STR = "tab0_param/%s/filter";
    String UI_OBJ_SQL_STR = "tab0_param/%s/sql";
    String UI_OBJ_COLUMNS_STR = "tab0_param/%s/columns";
    String UI_OBJ_VALUE_STR = "tab0_param/%s/value";

}
