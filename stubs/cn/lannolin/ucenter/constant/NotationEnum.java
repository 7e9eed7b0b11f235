// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.NotationEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Kinds of notation sent to a user's clients.
 */
public enum NotationEnum {

    SYSTEM("system");

    private final String type;

    NotationEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
