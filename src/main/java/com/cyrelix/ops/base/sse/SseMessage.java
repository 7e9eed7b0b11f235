package com.cyrelix.ops.base.sse;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One server-sent event as the client receives it (JSON).
 */
@Data
@NoArgsConstructor
public class SseMessage {

    private long timestamp;

    private String from;

    /**
     * The session key (login token) of the receiver.
     */
    private String to;

    /**
     * Written as MediaType.APPLICATION_JSON by SseNotifyEventListener, so it must be mappable to
     * JSON.
     */
    private Object payload;
}
