/*
 * Serializable mutable box for a double, whose public value defaults to zero.
 */
package argparser;

import java.io.Serializable;

public class DoubleHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public double value;
    public DoubleHolder() { this.value = 0.0; }
    public DoubleHolder(double d) { this.value = d; }
}
