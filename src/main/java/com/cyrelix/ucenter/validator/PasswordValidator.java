/*
 * Declares one password check plus a shared default routine of baseline rules that each
 * implementation here runs before its own checks. Each broken rule passes an error code and the
 * message translated for the caller's language to UCenterException.throwException. The rules run
 * in this order: empty, Chinese characters, listed punctuation, minimum length, then maximum
 * length.
 */
package com.cyrelix.ucenter.validator;

import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public interface PasswordValidator {

    /**
     * Implementations decide which extra rules apply; language selects the translation of each
     * error message.
     */
    void validate(String language, String password);

    default void basicValidate(String language, String password) {

        //密码不能为空
        if (StringUtils.isEmpty(password)) {
            UCenterException.throwException("000008", UCenterServerUtil.translate(language, "000008"));
        }

        // 密码不能包含中文
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FBF]+");
        Matcher matcher = pattern.matcher(password);
        if (matcher.find()) {
            UCenterException.throwException("000030", UCenterServerUtil.translate(language, "000030"));
        }

        // 密码不能包含特殊字符
        pattern = Pattern.compile("[\uff01]|[\uff0c-\uff0e]|[\uff1a-\uff1b]|[\uff1f]|[\uff08-\uff09]|[\u3001-\u3002]|[\u3010-\u3011]|[\u201c-\u201d]|[\u2013-\u2014]|[\u2018-\u2019]|[\u2026]|[\u3008-\u300f]|[\u3014-\u3015]");
        // Reuses code 000030, so a caller cannot tell a Chinese character from one of these
        // punctuation marks by the code alone.
        matcher = pattern.matcher(password);
        if (matcher.find()) {
            UCenterException.throwException("000030", UCenterServerUtil.translate(language, "000030"));
        }

        //密码的最小长度
        Integer minLength = Integer.valueOf(ConfigManager.getProperty("lifecycle.user.password.min.length", "6"));
        // A configured zero or negative minimum falls back to 6; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (minLength <= 0) {
            minLength = Integer.valueOf("6");
        }
        // Length counts UTF-16 units: with the default of 6, "abc12" (5 units) fails with 000028,
        // and 6 is passed as the message argument.
        if (password.length() < minLength) {
            UCenterException.throwException("000028", UCenterServerUtil.translate(language, "000028", new Object[]{minLength}));
        }

        //密码的最大长度
        Integer maxLength = Integer.valueOf(ConfigManager.getProperty("lifecycle.user.password.max.length", "24"));
        if (maxLength <= 0) {
            maxLength = Integer.valueOf("24");
        }
        if (password.length() > maxLength) {
            UCenterException.throwException("000029", UCenterServerUtil.translate(language, "000029", new Object[]{maxLength}));
        }

    }

}
