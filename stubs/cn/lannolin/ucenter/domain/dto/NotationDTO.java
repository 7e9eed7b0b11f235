// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.NotationDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

import cn.lannolin.ucenter.domain.pojo.NotationCommand;
import lombok.Data;

/**
 * Notation sent to a user's clients.
 */
@Data
public class NotationDTO {

    /** see NotationEnum */
    private String type;
    private NotationCommand command;
    private UserNotationDTO userNotationDTO;
}
