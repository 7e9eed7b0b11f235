// Replaces the auto-configuration of the maker's messaging library (cn.lannolin.messaging): the STOMP endpoint
// /user/messaging over Spring's WebSocket support, the calls of the WebSocketListener and HeartbeatListener
// beans, the messaging types of MessagingManager and the MessagingTemplate bean. LeapApplication imports it.
package cn.lannolin.messaging.config;

import cn.lannolin.messaging.client.MessagingTemplate;
import cn.lannolin.messaging.constant.MessagingSupportConstant;
import cn.lannolin.messaging.listener.HeartbeatListener;
import cn.lannolin.messaging.listener.WebSocketListener;
import cn.lannolin.messaging.manager.MessagingManager;
import cn.lannolin.messaging.manager.WebSocketManager;
import cn.lannolin.messaging.pojo.MessagingInfo;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.service.UCenterBaseService;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * STOMP over SockJS at /user/messaging (raw websocket at /user/messaging/websocket), simple broker on /topic and
 * /queue, user destinations under /user. A handshake needs a living login token (header, parameter or request
 * attribute "token"); its UserLoginInfo becomes the session attribute "user" and the token the session's user
 * name. Heart-beats: the server sends every lifecycle.websocket.heartbeat.inbound.timeout seconds (20) and wants
 * one from the client every lifecycle.websocket.heartbeat.outbound.timeout seconds (10).
 */
@Configuration
@EnableWebSocketMessageBroker
public class MessagingConfiguration implements WebSocketMessageBrokerConfigurer {

    public static final String ENDPOINT = "/user/messaging";

    public static final String SESSION_USER = "user";

    private final ObjectProvider<WebSocketListener> webSocketListeners;

    private final ObjectProvider<HeartbeatListener> heartbeatListeners;

    private final ObjectProvider<UCenterBaseService> uCenterBaseService;

    private final Environment environment;

    private TaskScheduler messageBrokerTaskScheduler;

    public MessagingConfiguration(ObjectProvider<WebSocketListener> webSocketListeners,
            ObjectProvider<HeartbeatListener> heartbeatListeners, ObjectProvider<UCenterBaseService> uCenterBaseService,
            Environment environment) {
        this.webSocketListeners = webSocketListeners;
        this.heartbeatListeners = heartbeatListeners;
        this.uCenterBaseService = uCenterBaseService;
        this.environment = environment;
        MessagingManager.setMessagingInfos(Binder.get(environment)
                .bind("messaging.types", Bindable.listOf(MessagingInfo.class)).orElse(Collections.emptyList()));
    }

    @Autowired
    public void setMessageBrokerTaskScheduler(@Lazy @Qualifier("messageBrokerTaskScheduler") TaskScheduler taskScheduler) {
        this.messageBrokerTaskScheduler = taskScheduler;
    }

    @Bean
    public MessagingTemplate messagingTemplate(SimpMessagingTemplate brokerMessagingTemplate) {
        return new MessagingTemplate(brokerMessagingTemplate);
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(ENDPOINT).addInterceptors(new HandshakeInterceptor() {
            @Override
            public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                    WebSocketHandler wsHandler, Map<String, Object> attributes) {
                // reads the token of the current request
                UserLoginInfo userLoginInfo = uCenterBaseService.getObject().getUserLoginInfoNoCheck();
                if (userLoginInfo == null || userLoginInfo.getToken() == null) {
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                    return false;
                }
                attributes.put(SESSION_USER, userLoginInfo);
                return true;
            }

            @Override
            public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                    WebSocketHandler wsHandler, Exception exception) {
            }
        }).withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        long inbound = environment.getProperty("lifecycle.websocket.heartbeat.inbound.timeout", Long.class, 20L);
        long outbound = environment.getProperty("lifecycle.websocket.heartbeat.outbound.timeout", Long.class, 10L);
        registry.enableSimpleBroker("/topic", "/queue")
                .setHeartbeatValue(new long[] {inbound * 1000, outbound * 1000})
                .setTaskScheduler(messageBrokerTaskScheduler);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
                if (accessor != null && StompCommand.CONNECT.equals(accessor.getCommand()) && accessor.getUser() == null
                        && accessor.getSessionAttributes() != null) {
                    UserLoginInfo userLoginInfo = (UserLoginInfo) accessor.getSessionAttributes().get(SESSION_USER);
                    if (userLoginInfo != null) {
                        // the user name of the session is its login token: messages for one token reach it
                        String token = userLoginInfo.getToken();
                        Principal principal = () -> token;
                        accessor.setUser(principal);
                    }
                }
                return message;
            }

            @Override
            public void postSend(Message<?> message, MessageChannel channel, boolean sent) {
                if (SimpMessageType.HEARTBEAT.equals(SimpMessageHeaderAccessor.getMessageType(message.getHeaders()))) {
                    heartbeatListeners.orderedStream().forEach(listener -> listener.postHandle(message, channel, sent));
                }
            }
        });
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
        registration.addDecoratorFactory(handler -> new WebSocketHandlerDecorator(handler) {
            @Override
            public void afterConnectionEstablished(WebSocketSession session) throws Exception {
                for (WebSocketListener listener : (Iterable<WebSocketListener>) webSocketListeners.orderedStream()::iterator) {
                    listener.afterConnectionEstablished(session);
                    if (!session.isOpen()) {
                        // refused by the listener
                        return;
                    }
                }
                if (!WebSocketManager.register(session)) {
                    session.close(new CloseStatus(MessagingSupportConstant.CLOSE_STATUS_DUPLICATE_SESSION, "duplicate session"));
                    return;
                }
                super.afterConnectionEstablished(session);
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
                if (!WebSocketManager.unregister(session)) {
                    // a refused session: neither STOMP nor the listeners took it
                    return;
                }
                try {
                    super.afterConnectionClosed(session, closeStatus);
                } finally {
                    webSocketListeners.orderedStream().forEach(listener -> listener.afterConnectionClosed(session, closeStatus));
                }
            }
        });
    }
}
