// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.NotationDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

import cn.lannolin.ucenter.domain.pojo.NotationCommand;

/**
 * Notation sent to a user's clients.
 */
public class NotationDTO {

    /** see NotationEnum */
    private String type;
    private NotationCommand command;
    private UserNotationDTO userNotationDTO;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public NotationCommand getCommand() {
        return command;
    }

    public void setCommand(NotationCommand command) {
        this.command = command;
    }

    public UserNotationDTO getUserNotationDTO() {
        return userNotationDTO;
    }

    public void setUserNotationDTO(UserNotationDTO userNotationDTO) {
        this.userNotationDTO = userNotationDTO;
    }
}
