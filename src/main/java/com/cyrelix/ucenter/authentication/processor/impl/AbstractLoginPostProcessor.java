/*
 * Turns an authenticated value into a stored login. By default, post builds the login with
 * generateUserLoginCache and then applies the kick strategy with checkKick, in that order, so the
 * kick handler sees the login already cached. generateUserLoginCache asks UserService for the
 * login info, refuses an inactive user, and writes the user, login, token and refresh-token
 * caches. Subclasses that finish a login elsewhere override post and still reuse the other two
 * methods.
 */
package com.cyrelix.ucenter.authentication.processor.impl;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.KickTokenEnum;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.domain.pojo.RefreshTokenInfo;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.authentication.processor.LoginPostProcessor;
import com.cyrelix.ucenter.factory.KickTokenFactory;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Writes the caches of a login and applies the kick strategy; post logs the user in at once.
 */
public abstract class AbstractLoginPostProcessor implements LoginPostProcessor {

    @Autowired
    protected UserService userService;

    @Override
    public UserLoginInfo post(String value, UserLoginDTO userLoginDTO, UserAgent userAgent) {
        // The login type recorded with the login comes from the request's type, not from the
        // processor chosen.
        UserLoginInfo userLoginInfo = generateUserLoginCache(value, LoginEnum.parse(userLoginDTO.getType()), userAgent);
        checkKick(userAgent, userLoginInfo);
        return userLoginInfo;
    }

    @Override
    public UserLoginInfo generateUserLoginCache(String name, LoginEnum loginEnum, UserAgent userAgent) {
        // The active check comes before any cache is written, so a refused user leaves no cache
        // entries behind.
        UserLoginInfo userLoginInfo = userService.generateUserLoginInfo(name, loginEnum, userAgent);
        // An inactive user gets no login.
        if (!userLoginInfo.getUserInfo().isActive()) {
            UCenterException.throwException("000036", UCenterServerUtil.translate("000036"));
        }
        String token = userLoginInfo.getToken();
        // Built from the new access token and the login's refresh token, so the refresh token can
        // later be tied back to this login.
        RefreshTokenInfo refreshTokenInfo = userService.generateRefreshTokenInfo(token, userLoginInfo.getLoginInfo().getRefreshToken());
        userService.putUserInfoCache(userLoginInfo.getUserInfo());
        userService.putLoginInfoCache(token, userLoginInfo.getLoginInfo());
        userService.putTokenInfoCache(userLoginInfo.getTokenInfo());
        userService.putRefreshTokenInfoCache(refreshTokenInfo);
        return userLoginInfo;
    }

    @Override
    public void checkKick(UserAgent userAgent, UserLoginInfo userLoginInfo) {
        String kickStrategy = ConfigManager.getProperty("lifecycle.user.login.kick.strategy", "none");
        // With no strategy configured, "none" is used, which selects NoneKickTokenHandler in
        // KickTokenFactory.
        KickTokenFactory.getKickTokenHandler(KickTokenEnum.parse(kickStrategy)).kick(userAgent, userLoginInfo);
    }
}
