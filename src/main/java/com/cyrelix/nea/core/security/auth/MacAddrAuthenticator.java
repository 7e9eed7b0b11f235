/*
 * Checks a login against a stored key code. The request's keycode parameter is compared with the
 * user's USB key, which is read from the users table or, when the store table has that column,
 * falls back to the store's key. authenticate returns 0 to let the login pass, 13 when a key is
 * required but none was sent, and 14 when the sent key differs. Any failure while checking becomes
 * an AuthException with code 1.
 */
package com.cyrelix.nea.core.security.auth;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.SysLogger;
import com.cyrelix.nea.util.Validator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAddrAuthenticator implements Authenticator {
	
  private  static  Logger  logger = LoggerFactory.getLogger(EPassAuthenticator.class);

  @Override
  public int authenticate(String emailAddress, String password, @SuppressWarnings("rawtypes") Map headerMap,
      @SuppressWarnings("rawtypes") Map parameterMap) throws AuthException {
    String exceptAddr = WebUtils.getProperty("login.auth.except.addr");
    String remoteAddress = (String) headerMap.get("remote_address");
    // Servlet-style parameter maps hold String arrays, so only the first value is used; a missing
    // parameter leaves keycode empty.
    Object keyobj = parameterMap.get("keycode");
    String keycode = "";
    if (keyobj != null) {
      if (keyobj instanceof String[]) {
        keycode = ((String[]) keyobj)[0];
      } else {
        keycode = keyobj.toString();
      }
    }
    
    String usrKey = null;
    try {
      // 判断是内网的话，就直接通过
      boolean isIntranet = Validator.isNotNull(remoteAddress) && remoteAddress.equals(exceptAddr);
      if (isIntranet) {
        return 0;
      }

      // 有C_STORE.USBKEY字段时，用户未设置则取店铺的usbkey
      if (TableManager.getInstance().getColumn("C_STORE", "USBKEY")  != null) {
        // The (+) outer join keeps users who have no store, and nvl prefers the user's own key
        // over the store's.
        usrKey = (String) QueryEngine.getInstance().doQueryOne(
            "select nvl(u.usbkey, c.usbkey) from users u, c_store c where (u.email=? or u.name=?) and c.id(+)= u.c_store_id", new Object[] {emailAddress, emailAddress});
      }else {
        usrKey = (String) QueryEngine.getInstance().doQueryOne("select usbkey from users where email=? or name=?", new Object[] {emailAddress, emailAddress});
      }
      
      // A user with no key on record needs no key code, so the login passes.
      if (!Validator.isNotNull(usrKey)) {
        return 0;
      }
      if(Validator.isNull(keycode)) {
        SysLogger.getInstance().error("SEC", "login", emailAddress, remoteAddress, "no macaddr in browser", -1);
        return 13;
      }
      if (usrKey.equals(keycode)) {
        return 0;
      } else {
        logger.debug("usbkey mismatch, keycode=" + keycode);
    SysLogger.getInstance().error("SEC", "login", emailAddress, remoteAddress, "macaddr error in browser:" + keycode + "(web)", -1);
        return 14;
      }
    } catch (Throwable t) {
      logger.error("fail to auth:", t);
      SysLogger.getInstance().error("SEC", "login", emailAddress, remoteAddress, "Fail:" + t, -1);
      throw new AuthException(t.getMessage(), 1);
    }
  }

}
