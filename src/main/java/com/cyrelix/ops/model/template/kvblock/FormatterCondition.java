package com.cyrelix.ops.model.template.kvblock;

import com.cyrelix.ops.model.template.Condition;
import lombok.Getter;
import lombok.Setter;

/**
 * A format applied to a KV block value when the expression holds: value is the pattern, type says
 * how it is read ("number": DecimalFormat, "date": SimpleDateFormat, otherwise String.format).
 */
@Getter
@Setter
public class FormatterCondition extends Condition {

    /**
     * Null, or any text besides "number" and "date", selects String.format.
     */
    private String type;
}
