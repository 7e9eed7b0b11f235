/*
 * Adds to the shared baseline rules a requirement for at least one digit and at least one letter,
 * checked in that order.
 */
package com.cyrelix.ucenter.validator.impl;

import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.validator.PasswordValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class PasswordNumberLetterValidator implements PasswordValidator {

    @Override
    public void validate(String language, String password) {

        this.basicValidate(language, password);

        // 密码必须包含数字
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(password);
        // Only ASCII 0-9 count; for example, "abcdef" passes the default minimum length of 6 but
        // fails here with 000031.
        if (!matcher.find()) {
            UCenterException.throwException("000031", UCenterServerUtil.translate(language, "000031"));
        }
        // 密码必须包含字母
        pattern = Pattern.compile("[a-zA-Z]+");
        matcher = pattern.matcher(password);
        // Only ASCII letters count, so "123456" passes the digit check but fails here with 000032.
        if (!matcher.find()) {
            UCenterException.throwException("000032", UCenterServerUtil.translate(language, "000032"));
        }
    }

}
