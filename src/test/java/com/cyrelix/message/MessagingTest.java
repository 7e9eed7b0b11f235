package com.cyrelix.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lannolin.messaging.builder.MessagingWrapperBuilder;
import cn.lannolin.messaging.client.MessagingTemplate;
import cn.lannolin.ucenter.service.UCenterBaseService;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.control.web.WebUtils;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The STOMP endpoint /user/messaging: a connection is registered in Redis by LifecycleWebSocketListener,
 * heart-beats refresh it (LifecycleHeartbeatListener), a logout reaches the client of its token, a second
 * session of a registered id is closed, a handshake without a login is refused.
 */
class MessagingTest extends AppTestSupport {

	private static final String KEY = "lifecycle:user:websocket:%s";

	@LocalServerPort
	private int port;

	@Autowired
	private StringRedisTemplate redis;

	@Autowired
	private UCenterBaseService uCenterBaseService;

	@Autowired
	private MessagingTemplate messagingTemplate;

	@Test
	void stompClientIsRegisteredAndReceivesTheLogoutOfItsToken() throws Exception {
		String token = WebUtils.createToken("root");
		WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
		client.setMessageConverter(new MappingJackson2MessageConverter());
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		scheduler.initialize();
		client.setTaskScheduler(scheduler);
		WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
		headers.add("token", token);
		StompSession session = client.connect("ws://127.0.0.1:{port}/user/messaging/websocket", headers,
				new StompSessionHandlerAdapter() {
				}, port).get(10, TimeUnit.SECONDS);
		BlockingQueue<Map<?, ?>> notices = new LinkedBlockingQueue<>();
		StompHeaders subscribe = new StompHeaders();
		subscribe.setDestination("/user/queue/notation");
		session.subscribe(subscribe, new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				return Map.class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				notices.add((Map<?, ?>) payload);
			}
		});
		// the simple broker sends no receipts: probe the subscription with a message of the same type for the token
		String probe = "{\"userNotationDTO\":{\"token\":\"" + token + "\"},\"type\":\"probe\"}";
		Map<?, ?> first = null;
		for (int i = 0; i < 50 && first == null; i++) {
			messagingTemplate.convertAndSend(MessagingWrapperBuilder.of().messagingType("system_inner_notation").body(probe).build());
			first = notices.poll(200, TimeUnit.MILLISECONDS);
		}
		assertNotNull(first, "the subscription of the token gets its messages");
		assertTrue(redis.keys(String.format(KEY, "*")).stream().anyMatch(k -> token.equals(redis.opsForValue().get(k))),
				"the session is registered under its token");

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("token", token);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			assertTrue(uCenterBaseService.logout());
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
		Map<?, ?> notice = notices.poll(10, TimeUnit.SECONDS);
		while (notice != null && "probe".equals(notice.get("type"))) {
			notice = notices.poll(10, TimeUnit.SECONDS);
		}
		assertNotNull(notice, "the logout notice reaches the client");
		assertEquals(token, ((Map<?, ?>) notice.get("userNotationDTO")).get("token"));
		assertEquals("logout", String.valueOf(((Map<?, ?>) notice.get("command")).get("command")).toLowerCase());
		session.disconnect();
		scheduler.shutdown();
	}

	@Test
	void heartbeatRefreshesTheRegistrationAndCloseRemovesIt() throws Exception {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		String key = String.format(KEY, sessionId);
		SockJsStomp client = new SockJsStomp();
		WebSocketSession ws = client.open(sessionId, WebUtils.createToken("root"));
		client.send(ws, "CONNECT\naccept-version:1.2\nheart-beat:0,0\n\n\u0000");
		assertTrue(client.frames.poll(10, TimeUnit.SECONDS).contains("CONNECTED"));
		long first = redis.getExpire(key, TimeUnit.SECONDS);
		assertTrue(first > 30 && first <= 60, "connect sets 3 x inbound timeout: " + first);

		client.send(ws, "\n");
		long ttl = first;
		for (int i = 0; i < 50 && ttl > 30; i++) {
			Thread.sleep(100);
			ttl = redis.getExpire(key, TimeUnit.SECONDS);
		}
		assertTrue(ttl > 0 && ttl <= 30, "a heart-beat sets 3 x outbound timeout: " + ttl);

		ws.close();
		for (int i = 0; i < 50 && Boolean.TRUE.equals(redis.hasKey(key)); i++) {
			Thread.sleep(100);
		}
		assertNull(redis.opsForValue().get(key));
	}

	@Test
	void sessionOfAnIdRegisteredElsewhereIsClosed() throws Exception {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		String key = String.format(KEY, sessionId);
		// another node of the cluster holds this session id
		redis.opsForValue().set(key, "other-node-token", 60, TimeUnit.SECONDS);
		try {
			SockJsStomp client = new SockJsStomp();
			client.open(sessionId, WebUtils.createToken("root"));
			assertEquals(4001, client.closed.get(10, TimeUnit.SECONDS).getCode());
			assertEquals("other-node-token", redis.opsForValue().get(key), "the other node's registration stays");
		} finally {
			redis.delete(key);
		}
	}

	@Test
	void handshakeWithoutALoginIsRefused() {
		SockJsStomp client = new SockJsStomp();
		Exception refused = null;
		try {
			client.open(UUID.randomUUID().toString().replace("-", ""), "no-such-token");
		} catch (Exception e) {
			refused = e;
		}
		assertNotNull(refused);
		assertTrue(String.valueOf(refused.getCause()).contains("401") || String.valueOf(refused).contains("401"),
				String.valueOf(refused));
	}

	/** A SockJS websocket of a chosen session id, speaking STOMP frames by hand. */
	private class SockJsStomp extends TextWebSocketHandler {

		final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

		final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();

		WebSocketSession open(String sessionId, String token) throws Exception {
			WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
			headers.add("token", token);
			URI uri = URI.create("ws://127.0.0.1:" + port + "/user/messaging/000/" + sessionId + "/websocket");
			return new StandardWebSocketClient().doHandshake(this, headers, uri).get(10, TimeUnit.SECONDS);
		}

		void send(WebSocketSession session, String frame) throws Exception {
			String escaped = frame.replace("\n", "\\n").replace("\u0000", "\\u0000");
			session.sendMessage(new TextMessage("[\"" + escaped + "\"]"));
		}

		@Override
		protected void handleTextMessage(WebSocketSession session, TextMessage message) {
			if (message.getPayload().startsWith("a")) {
				frames.add(message.getPayload());
			}
		}

		@Override
		public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
			closed.complete(status);
		}
	}
}
