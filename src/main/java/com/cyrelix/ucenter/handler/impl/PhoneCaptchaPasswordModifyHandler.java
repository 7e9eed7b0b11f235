package com.cyrelix.ucenter.handler.impl;

import com.cyrelix.ucenter.model.Users;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Password modified with the captcha sent by SMS (lifecycle.user.phone.modify.password.enable).
 */
@Component
public class PhoneCaptchaPasswordModifyHandler extends AbstractCaptchaPasswordModifyHandler {

    @Override
    protected String[] getEnableConfig() {
        return new String[]{"lifecycle.user.phone.modify.password.enable", "true"};
    }

    @Override
    protected String getCaptchaCache() {
        return "lifecycle:user:captcha:phone:%s";
    }

    @Override
    protected List<Users> selectUsers(String target) {
        return userService.selectListByPhone(target);
    }

    @Override
    protected String getNoUserCode() {
        return "000040";
    }
}
