/*
 * Handles each SseNotifyEvent that Spring publishes by sending its SseMessage body as JSON through
 * the event's emitter, then completing the emitter when the event asks for it. If the send or the
 * completion fails, the emitter is removed from SseHelper under the message's to value.
 */
package com.cyrelix.ops.base.sse;

import java.io.IOException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * Writes the messages published through SseNotifyEventPublisherAware to their emitter. An emitter
 * whose client is gone is dropped from SseHelper.
 */
@Component
public class SseNotifyEventListener {

    private static final Logger log = LoggerFactory.getLogger(SseNotifyEventListener.class);

    @Resource
    private SseHelper sseHelper;

    @EventListener
    public void onNotify(SseNotifyEvent event) {
        SseMessage body = event.getBody();
        try {
            event.getEmitter().send(body, MediaType.APPLICATION_JSON);
            if (event.isComplete()) {
                event.getEmitter().complete();
            }
        } catch (IOException | IllegalStateException e) {
            // A broken client connection (IOException) and an emitter that was already completed
            // (IllegalStateException) both end here.
            log.warn("sse send to {} failed, emitter removed: {}", body.getTo(), e.getMessage());
            sseHelper.remove(body.getTo());
        }
    }
}
