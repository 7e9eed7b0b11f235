package com.cyrelix.ucenter.authentication.common;

import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.web.UserAgent;

/**
 * Checks the credentials of one login type; a failure is thrown as UCenterException.
 */
public interface LoginAuthentication {

    /**
     * @return the value the LoginPostProcessor of the same type logs in with (a user name, or a
     *         phone number for WeChat)
     */
    String authenticate(UserAgent userAgent, UserLoginDTO userLoginDTO);
}
