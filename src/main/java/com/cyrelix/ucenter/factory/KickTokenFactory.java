/*
 * Maps a kick strategy to its handler bean from the Spring context: NONE to NoneKickTokenHandler,
 * KICK to DefaultKickTokenHandler.
 */
package com.cyrelix.ucenter.factory;

import cn.lannolin.ucenter.constant.KickTokenEnum;
import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.context.ApplicationContextHolder;
import com.cyrelix.ucenter.handler.KickTokenHandler;
import com.cyrelix.ucenter.handler.impl.DefaultKickTokenHandler;
import com.cyrelix.ucenter.handler.impl.NoneKickTokenHandler;

/**
 * The kick handler of a kick strategy.
 */
public abstract class KickTokenFactory {

    public static KickTokenHandler getKickTokenHandler(KickTokenEnum kickTokenEnum) {
        if (KickTokenEnum.NONE == kickTokenEnum) {
            return ApplicationContextHolder.getBean(NoneKickTokenHandler.class);
        } else if (KickTokenEnum.KICK == kickTokenEnum) {
            return ApplicationContextHolder.getBean(DefaultKickTokenHandler.class);
        }
        // Any other value, including null, is refused with 999999 naming the strategy.
        UCenterException.throwException("999999", "kick strategy not supported: " + kickTokenEnum);
        return null;
    }
}
