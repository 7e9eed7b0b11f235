// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.exception.UserNotLoginException, written from the callers.
package cn.lannolin.ucenter.exception;

/**
 * The request has no living login (code 000005).
 */
public class UserNotLoginException extends UCenterException {

    private static final long serialVersionUID = 1L;

    public UserNotLoginException(String code, String message) {
        super(code, message);
    }

    public static void throwException(String code, String message) {
        throw new UserNotLoginException(code, message);
    }
}
