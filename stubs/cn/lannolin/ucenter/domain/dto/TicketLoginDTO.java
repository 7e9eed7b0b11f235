// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.TicketLoginDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

import lombok.Data;

/**
 * Ticket request: a user name with its IAM access and secret keys, for a path pattern.
 */
@Data
public class TicketLoginDTO {

    private String name;
    private String accessKey;
    private String secretKey;
    /** Ant path pattern the ticket is valid for */
    private String path;
}
