// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.NotationCommand, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

/**
 * Command of a notation.
 */
public class NotationCommand {

    /** see NotationCommandEnum */
    private String command;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
