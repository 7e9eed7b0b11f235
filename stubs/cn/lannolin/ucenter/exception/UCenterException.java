// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.exception.UCenterException, written from the callers.
package cn.lannolin.ucenter.exception;

/**
 * A user-centre failure with its message code (e.g. 000026) and translated message.
 */
public class UCenterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public UCenterException(String code, String message) {
        super(message);
        this.code = code;
    }

    public UCenterException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static void throwException(String code, String message) {
        throw new UCenterException(code, message);
    }

    public static void throwException(String code, String message, Throwable cause) {
        throw new UCenterException(code, message, cause);
    }
}
