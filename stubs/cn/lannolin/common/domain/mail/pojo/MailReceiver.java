// Replaces the maker's common library type cn.lannolin.common.domain.mail.pojo.MailReceiver, written from the callers.
package cn.lannolin.common.domain.mail.pojo;

import lombok.Data;

/**
 * A receiver of a mail.
 */
@Data
public class MailReceiver {

    private String mail;
    private String name;
}
