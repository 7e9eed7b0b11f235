// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.RefreshTokenEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Token refresh strategies of lifecycle.user.token.refresh.strategy (default "default").
 */
public enum RefreshTokenEnum {

    DEFAULT("default");

    private final String strategy;

    RefreshTokenEnum(String strategy) {
        this.strategy = strategy;
    }

    /**
     * @return the strategy of the given name (case ignored), or null when there is none
     */
    public static RefreshTokenEnum parse(String strategy) {
        for (RefreshTokenEnum item : values()) {
            if (item.strategy.equalsIgnoreCase(strategy)) {
                return item;
            }
        }
        return null;
    }
}
