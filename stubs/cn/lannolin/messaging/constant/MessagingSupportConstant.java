// Replaces the maker's messaging library type cn.lannolin.messaging.constant.MessagingSupportConstant, written from the callers.
package cn.lannolin.messaging.constant;

/**
 * Constants of the messaging support.
 */
public interface MessagingSupportConstant {

    /**
     * Websocket close code (private range 4000-4999) of a session refused because its id is already registered.
     */
    int CLOSE_STATUS_DUPLICATE_SESSION = 4001;
}
