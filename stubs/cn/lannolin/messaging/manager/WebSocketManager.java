// Replaces the maker's messaging library type cn.lannolin.messaging.manager.WebSocketManager, written from the callers.
package cn.lannolin.messaging.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.WebSocketSession;

/**
 * The websocket sessions of the messaging endpoint in this process, by session id.
 */
public class WebSocketManager {

    private static final Map<String, WebSocketSession> SESSIONS = new ConcurrentHashMap<>();

    private WebSocketManager() {
    }

    /**
     * @return true when a session of that id is registered here and open
     */
    public static boolean sessionValid(String sessionId) {
        if (sessionId == null) {
            return false;
        }
        WebSocketSession session = SESSIONS.get(sessionId);
        return session != null && session.isOpen();
    }

    /**
     * @return false when another session of the same id is registered already
     */
    public static boolean register(WebSocketSession session) {
        return SESSIONS.putIfAbsent(session.getId(), session) == null;
    }

    /**
     * @return true when this very session was registered (and is now removed)
     */
    public static boolean unregister(WebSocketSession session) {
        return SESSIONS.remove(session.getId(), session);
    }
}
