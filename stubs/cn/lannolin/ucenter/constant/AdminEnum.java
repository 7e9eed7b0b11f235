// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.AdminEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Admin flag of USERS.ISADMIN, read as a boolean text.
 */
public enum AdminEnum {

    NOT_ADMIN("0");

    private final String type;

    AdminEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
