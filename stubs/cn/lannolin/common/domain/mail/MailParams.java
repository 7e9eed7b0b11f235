// Replaces the maker's common library type cn.lannolin.common.domain.mail.MailParams, written from the callers.
package cn.lannolin.common.domain.mail;

import cn.lannolin.common.domain.mail.pojo.MailReceiver;

import java.util.List;
import lombok.Data;

/**
 * A mail to send.
 */
@Data
public class MailParams {

    private String subject;
    /** HTML content */
    private String content;
    private List<MailReceiver> receiverList;
}
