package com.cyrelix.embed.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * The outcome of a sent message for one recipient, an entry of
 * {@link SendMessageResult#getRecipientResultList()}.
 */
@Data
public class SendRecipientResult implements Serializable {
    private static final long serialVersionUID = -1L;
    private String recipient;
    private boolean success;
    /**
     * Why the send to this recipient failed, when success is false.
     */
    private String errMsg;
}
