// Replaces the maker's messaging library type cn.lannolin.messaging.pojo.MessagingResult, written from the callers.
package cn.lannolin.messaging.pojo;

import lombok.Data;

/**
 * Outcome of one MessagingTemplate.convertAndSend.
 */
@Data
public class MessagingResult {

    private boolean success;
    private String messagingType;
    /** the STOMP destination the message went to */
    private String destination;
    /** why it was not sent */
    private String message;
}
