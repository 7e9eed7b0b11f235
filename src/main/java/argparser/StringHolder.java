/*
 * Serializable mutable box for a string, whose public value defaults to null.
 */
package argparser;

import java.io.Serializable;

public class StringHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public String value;
    public StringHolder() { this.value = null; }
    public StringHolder(String o) { this.value = o; }
}
