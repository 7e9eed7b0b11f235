/*
 * Serializable mutable box for a float, whose public value defaults to zero.
 */
package argparser;

import java.io.Serializable;

public class FloatHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public float value;
    public FloatHolder() { this.value = 0.0F; }
    public FloatHolder(float f) { this.value = f; }
}
