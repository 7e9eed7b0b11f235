// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.LoginEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Login types; the value is the type string a client sends in UserLoginDTO.type.
 */
public enum LoginEnum {

    PASSWORD("password"),
    WECHAT_QRCODE("wechat_qrcode"),
    NO_PASSWORD("no_password"),
    SAML("saml");

    private final String value;

    LoginEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the login type of the given value (case ignored), or null when there is none
     */
    public static LoginEnum parse(String value) {
        for (LoginEnum item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
