// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.UserNotationDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

import lombok.Data;

/**
 * The login a notation is about.
 */
@Data
public class UserNotationDTO {

    private Long userId;
    private Long loginId;
    private String token;
}
