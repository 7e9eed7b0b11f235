package com.cyrelix.ops.model.template;

import lombok.Data;

/**
 * A value chosen when its expression holds. The expression is velocity text that evaluates to a
 * JavaScript boolean expression; an empty expression always holds.
 */
@Data
public class Condition {

    private String expression;

    /**
     * The value used when expression holds; for formatters, the pattern.
     */
    private String value;
}
