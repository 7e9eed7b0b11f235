// Replaces the maker's messaging library type cn.lannolin.messaging.client.MessagingTemplate, written from the
// callers; sends over Spring's STOMP broker of the /user/messaging endpoint (see MessagingConfiguration).
package cn.lannolin.messaging.client;

import cn.lannolin.messaging.manager.MessagingManager;
import cn.lannolin.messaging.pojo.MessagingInfo;
import cn.lannolin.messaging.pojo.MessagingResult;
import cn.lannolin.messaging.support.MessagingWrapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.MimeType;
import org.springframework.util.StringUtils;

/**
 * Sends a MessagingWrapper to the STOMP destination configured for its type: to every subscriber, or, when the
 * type names a recipient, to the sessions of that login token only.
 */
public class MessagingTemplate {

    private static final Logger logger = LoggerFactory.getLogger(MessagingTemplate.class);

    private static final MimeType CONTENT_TYPE = MimeType.valueOf("application/json;charset=UTF-8");

    private final SimpMessagingTemplate simpMessagingTemplate;

    private final ObjectMapper objectMapper = new ObjectMapper();

    public MessagingTemplate(SimpMessagingTemplate simpMessagingTemplate) {
        this.simpMessagingTemplate = simpMessagingTemplate;
    }

    /**
     * @return the outcome; a type that is not configured, or a body without its recipient, is not sent
     */
    public MessagingResult convertAndSend(MessagingWrapper messagingWrapper) {
        MessagingResult result = new MessagingResult();
        String type = messagingWrapper.getMessagingType();
        result.setMessagingType(type);
        MessagingInfo info = MessagingManager.getMessagingInfo(type);
        if (info == null) {
            result.setMessage("messaging type not configured: " + type);
            logger.warn(result.getMessage());
            return result;
        }
        byte[] body = messagingWrapper.getBody();
        String destination = StringUtils.hasText(info.getDestination()) ? info.getDestination() : "/topic/" + type;
        if (StringUtils.hasText(info.getRecipient())) {
            String user = recipient(body, info.getRecipient());
            if (!StringUtils.hasText(user)) {
                result.setMessage("no recipient at " + info.getRecipient() + " in the body of " + type);
                logger.warn(result.getMessage());
                return result;
            }
            // what SimpMessagingTemplate.convertAndSendToUser builds
            destination = simpMessagingTemplate.getUserDestinationPrefix() + user.replace("/", "%2F") + destination;
        }
        SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        accessor.setContentType(CONTENT_TYPE);
        accessor.setLeaveMutable(true);
        Message<byte[]> message = MessageBuilder.createMessage(body, accessor.getMessageHeaders());
        simpMessagingTemplate.send(destination, message);
        result.setDestination(destination);
        result.setSuccess(true);
        return result;
    }

    private String recipient(byte[] body, String pointer) {
        try {
            JsonNode node = objectMapper.readTree(body).at(pointer);
            return node.isValueNode() ? node.asText() : null;
        } catch (IOException e) {
            logger.warn("messaging body is not JSON: " + e.getMessage());
            return null;
        }
    }
}
