// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.service.UCenterExtensionService, written from the callers.
package cn.lannolin.ucenter.service;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.domain.dto.TicketLoginDTO;
import cn.lannolin.ucenter.domain.pojo.TicketInfo;

/**
 * User-centre services on the ticket of the current request.
 */
public interface UCenterExtensionService {

    /**
     * @return the login of the current ticket; throws UserNotLoginException when there is none
     */
    UserLoginInfo getUserLoginInfo();

    /**
     * @return the login of the current ticket, null when there is none
     */
    UserLoginInfo getUserLoginInfoNoCheck();

    /**
     * Issues a ticket for a user name and its IAM keys, valid for the given path pattern.
     */
    TicketInfo ticket(TicketLoginDTO ticketLoginDTO);
}
