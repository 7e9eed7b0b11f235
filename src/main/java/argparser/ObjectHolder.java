/*
 * Serializable mutable box for any object, whose public value defaults to null.
 */
package argparser;

import java.io.Serializable;

public class ObjectHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public Object value;
    public ObjectHolder() { this.value = null; }
    public ObjectHolder(Object o) { this.value = o; }
}
