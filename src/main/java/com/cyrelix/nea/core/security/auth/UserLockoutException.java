/*
 * Signals a locked-out user as an NDSException; each of its four constructors only passes the
 * message and cause on to the superclass.
 */
package com.cyrelix.nea.core.security.auth;

import com.cyrelix.nea.util.NDSException;

public class UserLockoutException extends NDSException {
  private static final long serialVersionUID = 1635218373695704599L;

  public UserLockoutException() {
    super();

  }

  public UserLockoutException(String msg) {
    super(msg);

  }

  public UserLockoutException(String msg, Throwable cause) {
    super(msg, cause);

  }

  public UserLockoutException(Throwable cause) {
    super(cause);

  }

}
