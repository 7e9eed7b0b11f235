package com.cyrelix.ops.base.sse;

import org.springframework.context.ApplicationEvent;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Getter;
import lombok.Setter;

/**
 * Asks for one message to be written to an emitter; SseNotifyEventListener does the writing.
 */
@Getter
@Setter
public class SseNotifyEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Whether the emitter is completed after this message.
     */
    private final boolean complete;

    private final SseMessage body;

    /**
     * An emitter is not serializable, so it is transient and null after deserialization.
     */
    private final transient SseEmitter emitter;

    public SseNotifyEvent(boolean complete, SseMessage body, SseEmitter emitter) {
        // body becomes the event source, which must not be null.
        super(body);
        this.complete = complete;
        this.body = body;
        this.emitter = emitter;
    }
}
