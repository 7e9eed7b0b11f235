/*
 * Serializable mutable box for a boolean, whose public value defaults to false.
 */
package argparser;

import java.io.Serializable;

public class BooleanHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean value;
    public BooleanHolder() { this.value = false; }
    public BooleanHolder(boolean b) { this.value = b; }
}
