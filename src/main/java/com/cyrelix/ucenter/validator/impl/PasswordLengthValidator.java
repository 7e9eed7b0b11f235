/*
 * Applies only the shared baseline rules: non-empty, no Chinese or listed punctuation, and the
 * configured length bounds.
 */
package com.cyrelix.ucenter.validator.impl;

import com.cyrelix.ucenter.validator.PasswordValidator;

import org.springframework.stereotype.Component;

@Component
public class PasswordLengthValidator implements PasswordValidator {

    @Override
    public void validate(String language, String password) {

        this.basicValidate(language, password);
    }

}
