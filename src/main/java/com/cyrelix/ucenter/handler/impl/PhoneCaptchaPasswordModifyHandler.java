/*
 * Phone variant of the captcha password reset. It passes the enable key, the phone captcha cache
 * template and no-user code 000040 to the base class, which runs the whole flow.
 */
package com.cyrelix.ucenter.handler.impl;

import com.cyrelix.ucenter.model.Users;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Password modified with the captcha sent by SMS (lifecycle.user.phone.modify.password.enable).
 */
@Component
public class PhoneCaptchaPasswordModifyHandler extends AbstractCaptchaPasswordModifyHandler {

    public PhoneCaptchaPasswordModifyHandler() {
        super("lifecycle.user.phone.modify.password.enable", "lifecycle:user:captcha:phone:%s", "000040");
    }

    @Override
    protected List<Users> selectUsers(String target) {
        // Looks up users by the phone stored with the captcha, via selectListByPhone.
        return userService.selectListByPhone(target);
    }
}
