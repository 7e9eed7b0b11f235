package com.cyrelix.ucenter.handler.impl;

import com.cyrelix.ucenter.model.Users;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Password modified with the captcha sent by mail (lifecycle.user.mail.modify.password.enable).
 */
@Component
public class MailCaptchaPasswordModifyHandler extends AbstractCaptchaPasswordModifyHandler {

    @Override
    protected String[] getEnableConfig() {
        return new String[]{"lifecycle.user.mail.modify.password.enable", "true"};
    }

    @Override
    protected String getCaptchaCache() {
        return "lifecycle:user:captcha:mail:%s";
    }

    @Override
    protected List<Users> selectUsers(String target) {
        return userService.selectListByMailIgnoreCase(target);
    }

    @Override
    protected String getNoUserCode() {
        return "000039";
    }
}
