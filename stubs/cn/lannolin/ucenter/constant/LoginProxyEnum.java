// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.LoginProxyEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Authentication proxy types of lifecycle.user.login.authentication.proxy.type (default "default",
 * local only); the ldap and oauth proxies have their settings under
 * lifecycle.user.login.authentication.proxy.ldap.* / .oauth.*.
 */
public enum LoginProxyEnum {

    DEFAULT("default"),
    LDAP("ldap"),
    OAUTH("oauth");

    private final String type;

    LoginProxyEnum(String type) {
        this.type = type;
    }

    /**
     * @return the proxy of the given type (case ignored), or null when there is none
     */
    public static LoginProxyEnum parse(String type) {
        for (LoginProxyEnum item : values()) {
            if (item.type.equalsIgnoreCase(type)) {
                return item;
            }
        }
        return null;
    }
}
