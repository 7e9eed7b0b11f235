// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.NotationCommandEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Commands of a system notation sent to a user's clients; logout and kick share one messaging type
 * (KickMessagingWrapper / LogoutMessagingWrapper), so the command tells them apart.
 */
public enum NotationCommandEnum {

    LOGOUT("logout"),
    KICK("kick");

    private final String command;

    NotationCommandEnum(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
