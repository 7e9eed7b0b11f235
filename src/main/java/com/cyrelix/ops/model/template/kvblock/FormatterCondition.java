package com.cyrelix.ops.model.template.kvblock;

import com.cyrelix.ops.model.template.Condition;

/**
 * A format applied to a KV block value when the expression holds: value is the pattern, type says
 * how it is read ("number": DecimalFormat, "date": SimpleDateFormat, otherwise String.format).
 */
public class FormatterCondition extends Condition {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
