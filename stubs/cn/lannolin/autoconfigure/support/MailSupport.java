// Replaces the maker's auto-configured mail support cn.lannolin.autoconfigure.support.MailSupport, written from the callers.
// Stand-in: sending mail is an outside service, so this logs and records what would be sent.
package cn.lannolin.autoconfigure.support;

import cn.lannolin.common.domain.mail.MailParams;
import cn.lannolin.common.domain.mail.pojo.MailReceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mail. This stand-in sends nothing: it logs each mail and keeps the last {@value #KEPT} of
 * them.
 */
public class MailSupport {

    private static final Logger logger = LoggerFactory.getLogger(MailSupport.class);

    static final int KEPT = 100;

    private final LinkedList<MailParams> sent = new LinkedList<>();

    public void send(MailParams mailParams) {
        List<MailReceiver> receiverList = mailParams.getReceiverList();
        String receivers = receiverList == null ? "" : receiverList.stream()
                .map(item -> item.getName() + " <" + item.getMail() + ">").collect(Collectors.joining(", "));
        logger.info("Mail (not sent, stand-in) to: " + receivers + "; subject: " + mailParams.getSubject()
                + "; content: " + mailParams.getContent());
        synchronized (sent) {
            sent.addLast(mailParams);
            if (sent.size() > KEPT) {
                sent.removeFirst();
            }
        }
    }

    /**
     * @return the mails that would have been sent, oldest first
     */
    public List<MailParams> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
