/*
 * Mail variant of the captcha password reset. It passes the enable key, the mail captcha cache
 * template and no-user code 000039 to the base class, which runs the whole flow.
 */
package com.cyrelix.ucenter.handler.impl;

import com.cyrelix.ucenter.model.Users;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Password modified with the captcha sent by mail (lifecycle.user.mail.modify.password.enable).
 */
@Component
public class MailCaptchaPasswordModifyHandler extends AbstractCaptchaPasswordModifyHandler {

    public MailCaptchaPasswordModifyHandler() {
        super("lifecycle.user.mail.modify.password.enable", "lifecycle:user:captcha:mail:%s", "000039");
    }

    @Override
    protected List<Users> selectUsers(String target) {
        // Looks up users by the mail stored with the captcha, via selectListByMailIgnoreCase.
        return userService.selectListByMailIgnoreCase(target);
    }
}
