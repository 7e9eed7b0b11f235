/*
 * Picks the RefreshTokenHandler bean for a refresh strategy. Only DEFAULT is mapped, to
 * DefaultRefreshTokenHandler; any other value, null included, raises error 999999 naming the
 * strategy.
 */
package com.cyrelix.ucenter.factory;

import cn.lannolin.ucenter.constant.RefreshTokenEnum;
import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.context.ApplicationContextHolder;
import com.cyrelix.ucenter.handler.RefreshTokenHandler;
import com.cyrelix.ucenter.handler.impl.DefaultRefreshTokenHandler;

/**
 * The refresh handler of a refresh strategy.
 */
public abstract class RefreshTokenFactory {

    public static RefreshTokenHandler getRefreshTokenHandler(RefreshTokenEnum refreshTokenEnum) {
        if (RefreshTokenEnum.DEFAULT == refreshTokenEnum) {
            return ApplicationContextHolder.getBean(DefaultRefreshTokenHandler.class);
        }
        UCenterException.throwException("999999", "token refresh strategy not supported: " + refreshTokenEnum);
        // This return is reached only if throwException returns instead of throwing; it keeps the
        // method compiling.
        return null;
    }
}
