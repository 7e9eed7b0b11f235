/*
 * Maps a login type to the bean that turns its authenticated value into a login. WeChat QR code
 * scans go to WechatQrcodeLoginPostProcessor; password, password-less and SAML logins share
 * DefaultLoginPostProcessor.
 */
package com.cyrelix.ucenter.factory;

import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.authentication.processor.LoginPostProcessor;
import com.cyrelix.ucenter.authentication.processor.impl.DefaultLoginPostProcessor;
import com.cyrelix.ucenter.authentication.processor.impl.WechatQrcodeLoginPostProcessor;
import com.cyrelix.ucenter.context.ApplicationContextHolder;
import com.cyrelix.ucenter.util.UCenterServerUtil;

/**
 * The post processor of a login type.
 */
public abstract class LoginPostProcessorFactory {

    public static LoginPostProcessor getLoginPostProcessor(LoginEnum loginEnum) {
        if (LoginEnum.WECHAT_QRCODE == loginEnum) {
            return ApplicationContextHolder.getBean(WechatQrcodeLoginPostProcessor.class);
        } else if (LoginEnum.PASSWORD == loginEnum || LoginEnum.NO_PASSWORD == loginEnum || LoginEnum.SAML == loginEnum) {
            return ApplicationContextHolder.getBean(DefaultLoginPostProcessor.class);
        }
        // Any other type, or null, fails with 000013, the same code the authentication factory
        // uses for an unsupported type.
        UCenterException.throwException("000013", UCenterServerUtil.translate("000013"));
        return null;
    }
}
