// Replaces the maker's messaging library type cn.lannolin.messaging.exception.MessagingSupportException, written from the callers.
package cn.lannolin.messaging.exception;

/**
 * Error of the messaging support.
 */
public class MessagingSupportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessagingSupportException(String message) {
        super(message);
    }

    public MessagingSupportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Always throws a MessagingSupportException with the message.
     */
    public static void throwException(String message) {
        throw new MessagingSupportException(message);
    }
}
