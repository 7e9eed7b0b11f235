// Replaces the maker's messaging library type cn.lannolin.messaging.builder.MessagingWrapperBuilder, written from the callers.
package cn.lannolin.messaging.builder;

import cn.lannolin.messaging.support.MessagingWrapper;

import java.nio.charset.StandardCharsets;

/**
 * Builds a MessagingWrapper from a type and a text body (sent as UTF-8).
 */
public class MessagingWrapperBuilder {

    private String messagingType;
    private String body;

    private MessagingWrapperBuilder() {
    }

    public static MessagingWrapperBuilder of() {
        return new MessagingWrapperBuilder();
    }

    public MessagingWrapperBuilder messagingType(String messagingType) {
        this.messagingType = messagingType;
        return this;
    }

    public MessagingWrapperBuilder body(String body) {
        this.body = body;
        return this;
    }

    public MessagingWrapper build() {
        final String type = messagingType;
        final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return new MessagingWrapper() {
            @Override
            public String getMessagingType() {
                return type;
            }

            @Override
            public byte[] getBody() {
                return bytes;
            }
        };
    }
}
