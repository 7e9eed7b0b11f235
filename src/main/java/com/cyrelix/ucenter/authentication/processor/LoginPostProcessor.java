package com.cyrelix.ucenter.authentication.processor;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.web.UserAgent;

/**
 * Turns an authenticated value into a login: the token, login, user and refresh-token caches.
 */
public interface LoginPostProcessor {

    /**
     * @param value what LoginAuthentication.authenticate returned
     * @return the new login, or null when the login is completed elsewhere (WeChat: by checkLogin)
     */
    UserLoginInfo post(String value, UserLoginDTO userLoginDTO, UserAgent userAgent);

    /**
     * Writes the caches of a new login of the user found by name (a name, mail or phone as
     * UserService.selectByName finds it).
     */
    UserLoginInfo generateUserLoginCache(String name, LoginEnum loginEnum, UserAgent userAgent);

    /**
     * Applies the kick strategy to a new login.
     */
    void checkKick(UserAgent userAgent, UserLoginInfo userLoginInfo);
}
