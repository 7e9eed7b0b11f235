/*
 * Maps seven command words to constants, which Jackson serializes as the word, and parses text
 * back to one constant.
 */
package com.cyrelix.nea.core.web.constant;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UCenterCommandEnum {

    HELP("help"),
    CLEAN("clean"),
    LIST("list"),
    TOKEN("token"),
    KILL("kill"),
    KEEP("keep"),
    SWITCHUSER("su");

    @JsonValue
    private String command;

    UCenterCommandEnum(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Compares against the word, not the constant name: "SU" gives SWITCHUSER, but "switchuser" or
     * null gives HELP.
     */
    public static UCenterCommandEnum parse(String command) {
        for (UCenterCommandEnum uCenterCommandEnum : UCenterCommandEnum.values()) {
            if (uCenterCommandEnum.getCommand().equalsIgnoreCase(command)) {
                return uCenterCommandEnum;
            }
        }
        return HELP;
    }

}
