// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.TicketInfo, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

/**
 * A ticket and the Ant path pattern it is valid for.
 */
public class TicketInfo {

    private String ticket;
    private String path;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
