/*
 * Serializable mutable box for a char, whose public value defaults to char zero.
 */
package argparser;

import java.io.Serializable;

public class CharHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    public char value;
    public CharHolder() { this.value = (char)0; }
    public CharHolder(char c) { this.value = c; }
}
