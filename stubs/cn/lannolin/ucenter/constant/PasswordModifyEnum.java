// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.PasswordModifyEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Ways to modify a forgotten password; the type is what UserPasswordDTO.type carries.
 */
public enum PasswordModifyEnum {

    PHONE_CAPTCHA("phone_captcha"),
    MAIL_CAPTCHA("mail_captcha");

    private final String type;

    PasswordModifyEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the way of the given type (case ignored), or null when there is none
     */
    public static PasswordModifyEnum parse(String type) {
        for (PasswordModifyEnum item : values()) {
            if (item.type.equalsIgnoreCase(type)) {
                return item;
            }
        }
        return null;
    }
}
