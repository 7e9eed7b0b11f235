package com.cyrelix.common.enums;

/**
 * An enum with a code (as stored or sent) and a description.
 *
 * @param <T> type of the code
 */
public interface IEnum<T> {

    /**
     * The code identifies the constant; the description is only for display.
     */
    T getCode();

    String getDesc();
}
