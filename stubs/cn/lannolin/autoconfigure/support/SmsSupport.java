// Replaces the maker's auto-configured SMS support cn.lannolin.autoconfigure.support.SmsSupport, written from the callers.
// Stand-in: sending SMS is an outside service, so this logs and records what would be sent.
package cn.lannolin.autoconfigure.support;

import cn.lannolin.common.domain.sms.SmsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends template SMS. This stand-in sends nothing: it logs each message and keeps the last
 * {@value #KEPT} of them.
 */
public class SmsSupport {

    private static final Logger logger = LoggerFactory.getLogger(SmsSupport.class);

    static final int KEPT = 100;

    private final LinkedList<SmsParams> sent = new LinkedList<>();

    public void send(SmsParams smsParams) {
        logger.info("SMS (not sent, stand-in) to: " + smsParams.getPhone() + "; template: " + smsParams.getTemplateId()
                + "; params: " + Arrays.toString(smsParams.getParams()));
        synchronized (sent) {
            sent.addLast(smsParams);
            if (sent.size() > KEPT) {
                sent.removeFirst();
            }
        }
    }

    /**
     * @return the messages that would have been sent, oldest first
     */
    public List<SmsParams> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
