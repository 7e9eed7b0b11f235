/*
 * Maps command words to constants, which Jackson serializes as the lowercase word, and parses
 * input text back to a constant.
 */
package com.cyrelix.nea.core.web.constant;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PermissionCommandEnum {

    HELP("help"),
    TRANSFORM("transform");

    @JsonValue
    private String command;

    PermissionCommandEnum(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Matching ignores case, so "Transform" gives TRANSFORM; null or any unmatched word yields
     * HELP.
     */
    public static PermissionCommandEnum parse(String command) {
        for (PermissionCommandEnum permissionCommandEnum : PermissionCommandEnum.values()) {
            if (permissionCommandEnum.getCommand().equalsIgnoreCase(command)) {
                return permissionCommandEnum;
            }
        }
        return HELP;
    }

}
