// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.manager.UserManager, written from the callers.
package cn.lannolin.ucenter.manager;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;

/**
 * Holds the login of the current request: the user-centre filter sets it when the request comes in
 * and removes it when the request is done.
 */
public class UserManager {

    private static final ThreadLocal<UserLoginInfo> USER_LOGIN_INFO = new ThreadLocal<>();

    private UserManager() {
    }

    /**
     * @return the login of the current request, null when there is none or outside a request
     */
    public static UserLoginInfo getUserLoginInfo() {
        return USER_LOGIN_INFO.get();
    }

    public static void setUserLoginInfo(UserLoginInfo userLoginInfo) {
        if (userLoginInfo == null) {
            USER_LOGIN_INFO.remove();
        } else {
            USER_LOGIN_INFO.set(userLoginInfo);
        }
    }

    public static void removeUserLoginInfo() {
        USER_LOGIN_INFO.remove();
    }
}
