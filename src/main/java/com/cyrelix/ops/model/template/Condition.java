package com.cyrelix.ops.model.template;

/**
 * A value chosen when its expression holds. The expression is velocity text that evaluates to a
 * JavaScript boolean expression; an empty expression always holds.
 */
public class Condition {

    private String expression;

    private String value;

    public String getExpression() {
        return expression;
    }

    public String getValue() {
        return value;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
