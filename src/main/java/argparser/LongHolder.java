/*
 * Serializable mutable box for a long, whose public value defaults to zero.
 */
package argparser;

import java.io.Serializable;

public class LongHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public long value;
    public LongHolder() { this.value = 0L; }
    public LongHolder(long l) { this.value = l; }
}
