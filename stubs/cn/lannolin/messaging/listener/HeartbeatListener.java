// Replaces the maker's messaging library type cn.lannolin.messaging.listener.HeartbeatListener, written from the callers.
package cn.lannolin.messaging.listener;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * Told after each STOMP heart-beat a client sent has been passed to the inbound channel. Every bean of this
 * type is called.
 */
public interface HeartbeatListener {

    /**
     * @param message the heart-beat message (headers: session id, session attributes)
     * @param messageChannel the client inbound channel
     * @param sent whether the channel took the message
     */
    void postHandle(Message<?> message, MessageChannel messageChannel, boolean sent);
}
