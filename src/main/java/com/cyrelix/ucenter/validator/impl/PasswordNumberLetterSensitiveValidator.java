/*
 * Checks a password for the number_letter_sensitive type. The shared basic rules run first, then
 * the digit check, then the letter-case check. Each failure throws a UCenterException whose
 * message is translated into the caller's language.
 */
package com.cyrelix.ucenter.validator.impl;

import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.validator.PasswordValidator;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Validator type number_letter_sensitive: the basic rules, a digit (000031), and both a lower-case
 * and an upper-case letter (000033).
 */
@Component
public class PasswordNumberLetterSensitiveValidator implements PasswordValidator {

    private static final Pattern DIGIT = Pattern.compile("[0-9]");
    private static final Pattern LOWER = Pattern.compile("[a-z]");
    private static final Pattern UPPER = Pattern.compile("[A-Z]");

    @Override
    public void validate(String language, String password) {

        this.basicValidate(language, password);

        // find() only needs one match anywhere in the password, so "abc1" passes this rule. The
        // error code is both the exception code and the translation key, so "ab1" still fails
        // below with 000033.
        if (!DIGIT.matcher(password).find()) {
            UCenterException.throwException("000031", UCenterServerUtil.translate(language, "000031"));
        }
        if (!LOWER.matcher(password).find() || !UPPER.matcher(password).find()) {
            UCenterException.throwException("000033", UCenterServerUtil.translate(language, "000033"));
        }
    }

}
