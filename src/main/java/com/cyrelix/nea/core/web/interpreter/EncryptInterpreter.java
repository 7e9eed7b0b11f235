/*
 * Masks column values for display and passes text through unchanged when converting back.
 */
package com.cyrelix.nea.core.web.interpreter;

import com.cyrelix.nea.util.ColumnInterpreter;

import java.io.Serializable;
import java.util.Locale;

/**
 * class of Encrypt Interpreter
 *
 */
public class EncryptInterpreter implements ColumnInterpreter, Serializable {

    private static final long serialVersionUID = 4580333393487841489L;

    @Override
    public String parseValue(Object value, Locale locale) {
        // Null shows as empty text; any other value becomes six asterisks regardless of its
        // length.
        if (value == null) {
            return "";
        }
        return "******";
    }

    @Override
    public Object getValue(String text, Locale locale) {
        return text;
    }

}
