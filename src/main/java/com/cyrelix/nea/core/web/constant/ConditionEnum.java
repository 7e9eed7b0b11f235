/*
 * Maps the operator keywords NOT IN, IN, OR and AND to constants, and Jackson writes each constant
 * as its keyword text.
 */
package com.cyrelix.nea.core.web.constant;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ConditionEnum {

    NOT_IN("NOT IN"),
    IN("IN"),
    OR("OR"),
    AND("AND");

    @JsonValue
    private String condition;

    ConditionEnum(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Matching ignores case, so "not in" gives NOT_IN; null or unknown text such as "xor" falls
     * back to IN.
     */
    public static ConditionEnum parse(String condition) {
        for (ConditionEnum conditionEnum : ConditionEnum.values()) {
            if (conditionEnum.getCondition().equalsIgnoreCase(condition)) {
                return conditionEnum;
            }
        }
        return IN;
    }

}
