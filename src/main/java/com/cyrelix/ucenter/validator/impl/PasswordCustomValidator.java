/*
 * Applies the shared baseline rules, then an optional rejection regex that is read from
 * configuration and compiled on each call.
 */
package com.cyrelix.ucenter.validator.impl;

import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.validator.PasswordValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class PasswordCustomValidator implements PasswordValidator {

    @Override
    public void validate(String language, String password) {

        this.basicValidate(language, password);

        //密码的验证正则表达式
        String passwordValidatorPatternStr = ConfigManager.getProperty("lifecycle.user.password.validator.pattern");
        // With no pattern configured, only the baseline rules apply.
        if (StringUtils.isEmpty(passwordValidatorPatternStr)) {
            return;
        }
        //密码验证失败返回的错误消息
        String passwordValidatorError = ConfigManager.getProperty("lifecycle.user.password.validator.error.msg");
        Pattern pattern = Pattern.compile(passwordValidatorPatternStr);
        // find() searches anywhere in the password, so the pattern describes what is forbidden;
        // for example, a pattern \s rejects "ab cd12".
        Matcher matcher = pattern.matcher(password);
        // 匹配到配置的正则表达式则验证失败
        if (matcher.find()) {
            // A configured error message is used as a translation key; without one, the standard
            // text for 000044 is used. Both cases report code 000044.
            if (StringUtils.isEmpty(passwordValidatorError)) {
                UCenterException.throwException("000044", UCenterServerUtil.translate(language, "000044"));
            } else {
                UCenterException.throwException("000044", UCenterServerUtil.translate(language, passwordValidatorError));
            }
        }

    }

}
