/*
 * Maps a PasswordValidatorEnum to a validator bean fetched from the Spring context through
 * ApplicationContextHolder. CUSTOM, NUMBER_LETTER and NUMBER_LETTER_SENSITIVE each get their own
 * validator class, and any other value falls back to PasswordLengthValidator.
 */
package com.cyrelix.ucenter.factory;

import cn.lannolin.ucenter.constant.PasswordValidatorEnum;

import com.cyrelix.ucenter.context.ApplicationContextHolder;
import com.cyrelix.ucenter.validator.PasswordValidator;
import com.cyrelix.ucenter.validator.impl.PasswordCustomValidator;
import com.cyrelix.ucenter.validator.impl.PasswordLengthValidator;
import com.cyrelix.ucenter.validator.impl.PasswordNumberLetterSensitiveValidator;
import com.cyrelix.ucenter.validator.impl.PasswordNumberLetterValidator;

/**
 * The password validator of lifecycle.user.password.validator.type; an unknown type validates the
 * basic rules (length) only.
 */
public abstract class PasswordValidatorFactory {

    public static PasswordValidator getPasswordValidator(PasswordValidatorEnum passwordValidatorEnum) {
        if (PasswordValidatorEnum.CUSTOM == passwordValidatorEnum) {
            return ApplicationContextHolder.getBean(PasswordCustomValidator.class);
        } else if (PasswordValidatorEnum.NUMBER_LETTER == passwordValidatorEnum) {
            return ApplicationContextHolder.getBean(PasswordNumberLetterValidator.class);
        } else if (PasswordValidatorEnum.NUMBER_LETTER_SENSITIVE == passwordValidatorEnum) {
            return ApplicationContextHolder.getBean(PasswordNumberLetterSensitiveValidator.class);
        }
        // This line is reached for every other constant and also for null, because comparing a
        // null argument with == is simply false and does not throw, so a missing type still
        // validates length.
        return ApplicationContextHolder.getBean(PasswordLengthValidator.class);
    }
}
