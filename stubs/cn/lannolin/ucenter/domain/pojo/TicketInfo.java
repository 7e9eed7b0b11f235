// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.TicketInfo, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import lombok.Data;

/**
 * A ticket and the Ant path pattern it is valid for.
 */
@Data
public class TicketInfo {

    private String ticket;
    private String path;
}
