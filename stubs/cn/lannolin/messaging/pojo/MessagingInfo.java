// Part of the stand-in for the maker's messaging library (cn.lannolin.messaging): the settings of one messaging
// type, the object MessagingManager.getMessagingInfo returns. Bound from the list messaging.types[*].
package cn.lannolin.messaging.pojo;

import lombok.Data;

/**
 * Where the messages of one messaging type go.
 */
@Data
public class MessagingInfo {

    /** the messaging type, e.g. system_inner_notation */
    private String type;

    /** STOMP destination, e.g. /topic/x; empty means /topic/&lt;type&gt; */
    private String destination;

    /**
     * JSON pointer into the body naming the login token of the one user the message is for, e.g.
     * /userNotationDTO/token; empty means every subscriber of the destination. A message for one user goes to
     * the sessions that connected with that token, which subscribe to /user&lt;destination&gt;.
     */
    private String recipient;
}
