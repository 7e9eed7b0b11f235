// Replaces the maker's messaging library type cn.lannolin.messaging.pojo.MessagingResult, written from the callers.
package cn.lannolin.messaging.pojo;

/**
 * Outcome of one MessagingTemplate.convertAndSend.
 */
public class MessagingResult {

    private boolean success;
    private String messagingType;
    /** the STOMP destination the message went to */
    private String destination;
    /** why it was not sent */
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessagingType() {
        return messagingType;
    }

    public void setMessagingType(String messagingType) {
        this.messagingType = messagingType;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
