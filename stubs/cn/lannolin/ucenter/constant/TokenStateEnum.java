// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.TokenStateEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Life state of a token, kept in TokenInfo.state.
 */
public enum TokenStateEnum {

    LIVING("living"),
    DYING("dying"),
    KICK("kick");

    private final String state;

    TokenStateEnum(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
