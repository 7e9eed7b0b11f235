// Replaces the maker's common library type cn.lannolin.common.domain.mail.pojo.MailReceiver, written from the callers.
package cn.lannolin.common.domain.mail.pojo;

/**
 * A receiver of a mail.
 */
public class MailReceiver {

    private String mail;
    private String name;

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
