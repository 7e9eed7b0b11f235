/*
 * Maps a way of modifying a password to its handler bean: a phone captcha or a mail captcha.
 */
package com.cyrelix.ucenter.factory;

import cn.lannolin.ucenter.constant.PasswordModifyEnum;
import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.context.ApplicationContextHolder;
import com.cyrelix.ucenter.handler.PasswordModifyHandler;
import com.cyrelix.ucenter.handler.impl.MailCaptchaPasswordModifyHandler;
import com.cyrelix.ucenter.handler.impl.PhoneCaptchaPasswordModifyHandler;
import com.cyrelix.ucenter.util.UCenterServerUtil;

/**
 * The handler of a way to modify a password.
 */
public abstract class PasswordModifyHandlerFactory {

    public static PasswordModifyHandler getPwdModifyHandler(PasswordModifyEnum passwordModifyEnum) {
        if (PasswordModifyEnum.PHONE_CAPTCHA == passwordModifyEnum) {
            return ApplicationContextHolder.getBean(PhoneCaptchaPasswordModifyHandler.class);
        } else if (PasswordModifyEnum.MAIL_CAPTCHA == passwordModifyEnum) {
            return ApplicationContextHolder.getBean(MailCaptchaPasswordModifyHandler.class);
        }
        // Any other way, or null, fails with 000012.
        UCenterException.throwException("000012", UCenterServerUtil.translate("000012"));
        return null;
    }
}
