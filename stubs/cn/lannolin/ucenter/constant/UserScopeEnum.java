// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.UserScopeEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * User scope as kept in USERS.SCOPE: internal users sign in locally, external ones through the
 * configured authentication proxy.
 */
public enum UserScopeEnum {

    INTERNAL("inter"),
    EXTERNAL("exter");

    private final String scope;

    UserScopeEnum(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}
