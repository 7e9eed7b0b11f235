/*
 * Holds the ApplicationEventPublisher that Spring passes in through the Aware callback and
 * forwards SSE notify events to it. publish relies on that callback having run first, because
 * until then the field is null.
 */
package com.cyrelix.ops.base.sse;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

@Component
public class SseNotifyEventPublisherAware implements ApplicationEventPublisherAware {

    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public void publish(SseNotifyEvent newOrderNotifyEvent) {
        applicationEventPublisher.publishEvent(newOrderNotifyEvent);
    }


}
