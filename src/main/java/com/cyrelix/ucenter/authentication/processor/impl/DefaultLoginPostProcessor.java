package com.cyrelix.ucenter.authentication.processor.impl;

import org.springframework.stereotype.Component;

/**
 * Logs the user in at once: password, SAML and password-less logins.
 */
@Component
public class DefaultLoginPostProcessor extends AbstractLoginPostProcessor {
}
