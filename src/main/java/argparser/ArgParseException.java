/*
 * Checked I/O exception for argument errors.
 */
package argparser;

import java.io.IOException;

public class ArgParseException extends IOException {
    public ArgParseException(String msg) {
        super( msg );
    }
    /**
     * Message becomes "arg: msg".
     */
    public ArgParseException(String arg, String msg) {
        super( arg + ": " + msg );
    }
}
