/*
 * Serializable mutable box for an int, whose public value defaults to zero.
 */
package argparser;

import java.io.Serializable;

public class IntHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public int value;
    public IntHolder() { this.value = 0; }
    public IntHolder(int i) { this.value = i; }
}
