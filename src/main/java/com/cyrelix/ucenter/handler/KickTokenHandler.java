package com.cyrelix.ucenter.handler;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.web.UserAgent;

/**
 * Keeps the online list of a user's tokens per agent type (pc / mobile) under the kick strategy of
 * lifecycle.user.login.kick.strategy.
 */
public interface KickTokenHandler {

    /**
     * A new login: adds its token to the online list and kicks the oldest tokens beyond the limit.
     */
    void kick(UserAgent userAgent, UserLoginInfo userLoginInfo);

    /**
     * A refreshed token: the token of userLoginInfo takes the place of oldToken in the online list.
     */
    void replace(UserAgent userAgent, UserLoginInfo userLoginInfo, String oldToken);
}
