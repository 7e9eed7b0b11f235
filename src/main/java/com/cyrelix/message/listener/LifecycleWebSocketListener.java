/*
 * Creates the Redis entry that marks a websocket session as live when the connection opens, and
 * deletes it when the connection closes. On connect, a key already present for the same session id
 * makes the listener close the new connection as a duplicate. Otherwise it stores the user's token
 * with a lifetime of three inbound heartbeat intervals. LifecycleHeartbeatListener later refreshes
 * that same key, using the outbound interval, as messages pass.
 */
package com.cyrelix.message.listener;

import cn.lannolin.messaging.constant.MessagingSupportConstant;
import cn.lannolin.messaging.listener.WebSocketListener;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;

import com.cyrelix.message.constant.MessageConstant;
import com.cyrelix.ucenter.manager.ConfigManager;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

@Component
public class LifecycleWebSocketListener implements WebSocketListener {

    private RedisTemplate<String, String> redisTemplate;

    public LifecycleWebSocketListener(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        UserLoginInfo userLoginInfo = (UserLoginInfo) session.getAttributes().get("user");

        String websocketKey = String.format(MessageConstant.LIFECYCLE_USER_WEBSOCKET_CACHE, session.getId());
        // An existing key means this session id is already tracked, so the connection is closed
        // with the duplicate-session status and nothing is written.
        if (redisTemplate.hasKey(websocketKey)) {
            session.close(new CloseStatus(MessagingSupportConstant.CLOSE_STATUS_DUPLICATE_SESSION, "duplicate session"));
            return;
        }

        redisTemplate.opsForValue().set(websocketKey, userLoginInfo.getToken());
        long timeout = Long.parseLong(ConfigManager.getProperty(MessageConstant.LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_INBOUND_TIMEOUT, MessageConstant.LIFECYCLE_USER_WEBSOCKET_HEARTBEAT_INBOUND_TIMEOUT_DEFAULT_VALUE));
        // With the default inbound timeout of 20 seconds this gives 60 seconds, after which the
        // key expires unless a heartbeat refresh renews it.
        redisTemplate.expire(websocketKey, timeout * 3, TimeUnit.SECONDS);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) {
        UserLoginInfo userLoginInfo = (UserLoginInfo) session.getAttributes().get("user");
        // Only sessions that carry a user attribute have their key removed.
        if (Objects.nonNull(userLoginInfo)) {
            String websocketKey = String.format(MessageConstant.LIFECYCLE_USER_WEBSOCKET_CACHE, session.getId());
            redisTemplate.delete(websocketKey);
        }
    }
}
