// Replaces the maker's messaging library type cn.lannolin.messaging.listener.WebSocketListener, written from the callers.
package cn.lannolin.messaging.listener;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

/**
 * Told when a websocket session of the messaging endpoint opens and closes. Every bean of this type is called,
 * before the STOMP handling of the session starts; a listener may refuse the session by closing it, and is then
 * not told of its close.
 */
public interface WebSocketListener {

    void afterConnectionEstablished(WebSocketSession session) throws Exception;

    void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus);
}
