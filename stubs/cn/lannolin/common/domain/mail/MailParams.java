// Replaces the maker's common library type cn.lannolin.common.domain.mail.MailParams, written from the callers.
package cn.lannolin.common.domain.mail;

import cn.lannolin.common.domain.mail.pojo.MailReceiver;

import java.util.List;

/**
 * A mail to send.
 */
public class MailParams {

    private String subject;
    /** HTML content */
    private String content;
    private List<MailReceiver> receiverList;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<MailReceiver> getReceiverList() {
        return receiverList;
    }

    public void setReceiverList(List<MailReceiver> receiverList) {
        this.receiverList = receiverList;
    }
}
