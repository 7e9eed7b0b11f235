// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.NotationCommand, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import lombok.Data;

/**
 * Command of a notation.
 */
@Data
public class NotationCommand {

    /** see NotationCommandEnum */
    private String command;
}
