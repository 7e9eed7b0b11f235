/*
 * Maps a login type to the bean that checks its credentials: password, WeChat QR code or SAML.
 * Callers take the returned bean's authenticate result to the post processor of the same type.
 */
package com.cyrelix.ucenter.factory;

import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.authentication.common.LoginAuthentication;
import com.cyrelix.ucenter.authentication.impl.PasswordLoginAuthentication;
import com.cyrelix.ucenter.authentication.impl.SamlLoginAuthentication;
import com.cyrelix.ucenter.authentication.impl.WechatQrcodeLoginAuthentication;
import com.cyrelix.ucenter.context.ApplicationContextHolder;
import com.cyrelix.ucenter.util.UCenterServerUtil;

/**
 * The authentication of a login type. Password-less logins (NO_PASSWORD) are made only by trusted
 * code (createToken, tickets) and have none.
 */
public abstract class LoginAuthenticationFactory {

    public static LoginAuthentication getLoginAuthentication(LoginEnum loginEnum) {
        if (LoginEnum.PASSWORD == loginEnum) {
            return ApplicationContextHolder.getBean(PasswordLoginAuthentication.class);
        } else if (LoginEnum.WECHAT_QRCODE == loginEnum) {
            return ApplicationContextHolder.getBean(WechatQrcodeLoginAuthentication.class);
        } else if (LoginEnum.SAML == loginEnum) {
            return ApplicationContextHolder.getBean(SamlLoginAuthentication.class);
        }
        // Every other type, NO_PASSWORD and null included, fails with 000013, so a password-less
        // login can never come through this factory.
        UCenterException.throwException("000013", UCenterServerUtil.translate("000013"));
        return null;
    }
}
