/*
 * Serializable result of a message send: recipient and success counts, identifiers, an error
 * message and per-recipient results, with Lombok accessors.
 */
package com.cyrelix.embed.pojo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SendMessageResult implements Serializable {
    private static final long serialVersionUID = -1L;
    private int recipientCount;
    private int successCount;
    private int adMonitorId;
    private int id;
    private String errMsg;
    private List<SendRecipientResult> recipientResultList;
}
