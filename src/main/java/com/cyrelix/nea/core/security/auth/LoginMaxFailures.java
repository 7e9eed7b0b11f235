/*
 * When a login fails, looks the address up as a user and, only if one is found, adds it to the
 * user manager's inactive users and, when the security.log_failed_login setting is on (true by
 * default), sets that user's FailedLoginAttempts back to zero. Any exception from these steps is
 * logged and swallowed, so the caller sees no error.
 */
package com.cyrelix.nea.core.security.auth;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.security.UserManager;
import com.cyrelix.nea.core.util.ConfigValues;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginMaxFailures implements AuthFailure {

  private static final Logger logger = LoggerFactory.getLogger(LoginMaxFailures.class);

  @Override
  @SuppressWarnings("rawtypes")
  public void onFailure(String emailAddress, Map headerMap, Map parameterMap) throws AuthException {
    try {
      User user = SecurityUtils.getUser(emailAddress);
      if (user != null) {
        UserManager.getInstance().putInactiveUser(emailAddress);
        if (ConfigValues.get("security.log_failed_login", true)) {
          // Clears Failed Logins
          QueryEngine.getInstance().executeUpdate("update users set FailedLoginAttempts=0 where name=?",
              new Object[] { emailAddress });
        }
      }
    } catch (Exception e) {
      logger.error("Fail to find user for userId=" + emailAddress, e);
    }
  }

}
