/*
 * Keeps a map from session key to SSE emitter, shared by every instance because it is static.
 * register creates an emitter once per key and adds callbacks that drop the entry on timeout,
 * error or completion. send wraps a payload in an SseMessage and publishes it as an application
 * event instead of writing to the emitter itself. A key therefore has to be registered before send
 * is called, or send throws.
 */
package com.cyrelix.ops.base.sse;

import com.cyrelix.common.enums.ExceptionEnum;
import com.cyrelix.common.exception.BusinessException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class SseHelper {

    private static final Logger log = LoggerFactory.getLogger(SseHelper.class);

    /**
     * The concurrent map lets the emitter callbacks and request threads remove and read entries at
     * the same time.
     */
    private final static Map<String, SseEmitter> session = new ConcurrentHashMap<>();

    @Resource
    private SseNotifyEventPublisherAware sseNotifyEventPublisherAware;

    /**
     * 通过sessionKey创建并注册用于发送SSE消息的SSEmitter
     * @param sessionKey 每条消息的唯一key
     * @return SSEmitter
     */
    public SseEmitter register(String sessionKey) {
        // 如果已经存在,则直接返回已有的
        SseEmitter emitter = session.get(sessionKey);
        // 如果不存在,则存入本地存储
        if (Objects.isNull(emitter)){
            log.info("create new emitter with sessionKey={}", sessionKey);
            // 18,000,000 ms is 5 hours. After that the timeout callback drops the key, and send
            // then fails for it.
            emitter = new SseEmitter(18000000L); // 设置超时时间
            // 注册超时回调，超时后移除session中的数据
            emitter.onTimeout(() -> {
                log.warn("remove emitter with time out. session key = {} ", sessionKey);
                session.remove(sessionKey);
            });
            emitter.onError(error -> {
                log.error("emitter error: " + error.getMessage());
                session.remove(sessionKey);
            });
            // All three callbacks clear the map entry, so an emitter that has ended is not handed
            // out again by register or get.
            emitter.onCompletion(() -> session.remove(sessionKey));
            // 存入session
            session.put(sessionKey, emitter);
        }
        return emitter;
    }

    /**
     * 用于移除缓存中存储的Emitter
     * @param sessionKey sessionKey
     */
    public void remove(String sessionKey) {
        SseEmitter emitter = session.get(sessionKey);
        if (Objects.nonNull(emitter)){
            // Completing the emitter ends the client stream. The remove below clears the entry at
            // once, whenever the completion callback runs, and also covers keys that have no
            // emitter.
            emitter.complete();
        }
        session.remove(sessionKey);
    }


    /**
     * 获取SseEmitter
     * @param session sessionKey
     * @return sseEmitter
     */
    public SseEmitter get(String session) {
        // The parameter shadows the static field, so the map is reached through the class name.
        return SseHelper.session.get(session);
    }


    /**
     * 发送SSE消息
     * @param sseSessionKey
     * @param message
     */
    public void send(String sseSessionKey, Object message) {
        SseMessage body = new SseMessage();
        // Each message is stamped with the current epoch milliseconds, marked as coming from
        // SERVER and addressed to the session key.
        body.setTimestamp(System.currentTimeMillis());
        body.setFrom("SERVER");
        body.setTo(sseSessionKey);
        body.setPayload(message);
        SseEmitter emitter = session.get(sseSessionKey);
        SseNotifyEvent sseNotifyEvent;
        if (Objects.nonNull(emitter)) {
            // The event carries both the body and the emitter, so the actual write is left to
            // whatever handles the published event.
            sseNotifyEvent = new SseNotifyEvent(false, body, emitter);
            sseNotifyEventPublisherAware.publish(sseNotifyEvent);
        } else {
            // A key that was never registered, or one already removed by timeout, error,
            // completion or remove, ends up here.
            throw new BusinessException(ExceptionEnum.SSE_UNKNOWN_EMITTER, "sessionkey with out sse emitter");
        }

    }

}
