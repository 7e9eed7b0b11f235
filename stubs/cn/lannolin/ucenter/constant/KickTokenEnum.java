// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.KickTokenEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Kick strategies of lifecycle.user.login.kick.strategy (default "none"). NONE keeps every login;
 * KICK keeps per user and agent type (pc / mobile) an online list within lifecycle.user.online.*.limit
 * and kicks the oldest tokens beyond it (token state KICK, message 000045).
 */
public enum KickTokenEnum {

    NONE("none"),
    KICK("kick");

    private final String strategy;

    KickTokenEnum(String strategy) {
        this.strategy = strategy;
    }

    /**
     * @return the strategy of the given name (case ignored), or null when there is none
     */
    public static KickTokenEnum parse(String strategy) {
        for (KickTokenEnum item : values()) {
            if (item.strategy.equalsIgnoreCase(strategy)) {
                return item;
            }
        }
        return null;
    }
}
