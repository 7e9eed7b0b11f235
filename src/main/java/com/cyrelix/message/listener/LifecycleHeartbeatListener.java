/*
 * Keeps the Redis entry that marks a websocket session as live in step with the STOMP messages
 * passing through the channel. After each message the session id is read from the headers and
 * checked with WebSocketManager. For a valid session the user's token is written under the session
 * key and its lifetime is reset. For any other session the key is deleted.
 * LifecycleWebSocketListener creates the same key when the connection opens, and this listener
 * then renews it as messages flow.
 */
package com.cyrelix.message.listener;

import cn.lannolin.messaging.listener.HeartbeatListener;
import cn.lannolin.messaging.manager.WebSocketManager;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;

import com.cyrelix.message.constant.MessageConstant;
import com.cyrelix.ucenter.manager.ConfigManager;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.stereotype.Component;

@Component
public class LifecycleHeartbeatListener implements HeartbeatListener {

    private RedisTemplate<String, String> redisTemplate;

    public LifecycleHeartbeatListener(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void postHandle(Message<?> message, MessageChannel messageChannel, boolean sent) {
        String sessionId = Objects.toString(message.getHeaders().get(SimpMessageHeaderAccessor.SESSION_ID_HEADER), "");

        boolean flag = WebSocketManager.sessionValid(sessionId);

        StompHeaderAccessor stompHeaderAccessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        UserLoginInfo userLoginInfo = (UserLoginInfo)stompHeaderAccessor.getSessionAttributes().get("user");

        String websocketKey = String.format(MessageConstant.LIFECYCLE_USER_WEBSOCKET_CACHE, sessionId);

        if (flag) {
            // The value is set before expire is called, because a Redis SET replaces the value and
            // clears any earlier expiry.
            redisTemplate.opsForValue().set(websocketKey, userLoginInfo.getToken());
            // The timeout is three outbound heartbeat intervals. With the default of 10 seconds
            // the key lives 30 seconds unless a later message refreshes it again.
            long timeout = Long.parseLong(ConfigManager.getProperty(MessageConstant.LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_OUTBOUND_TIMEOUT, MessageConstant.LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_OUTBOUND_TIMEOUT_DEFAULT_VALUE));
            redisTemplate.expire(websocketKey, timeout * 3, TimeUnit.SECONDS);
        } else {
            // Removes the session marker once WebSocketManager no longer reports the session as
            // valid.
            redisTemplate.delete(websocketKey);
        }
    }
}
