package com.cyrelix.ucenter.handler.impl;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.handler.KickTokenHandler;

import org.springframework.stereotype.Component;

/**
 * Kick strategy none: every login stays, no online list is kept.
 */
@Component
public class NoneKickTokenHandler implements KickTokenHandler {

    /**
     * Both methods do nothing, so no login is ever limited or kicked.
     */
    @Override
    public void kick(UserAgent userAgent, UserLoginInfo userLoginInfo) {
    }

    @Override
    public void replace(UserAgent userAgent, UserLoginInfo userLoginInfo, String oldToken) {
    }
}
