/*
 * Resolves a command name to a CmdHandler class by reflection and runs it against a web event and
 * a database connection. The first execute takes the name and a caller-owned connection and
 * returns the raw CmdResult. The second reads the name from the event's JSON, opens and closes its
 * own connection, and packs the result into a ValueHolder. Both run the handler as guest check,
 * setContext, prepare, setDefaultWebEventHelper, execute. Classes found by short name are cached
 * in a table shared by all calls on the instance.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.DebugContextHolder;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this facade can only be used to process miscellaneous common commands for all classes.
 */

public class MiscCmd extends Command {
  private static final Logger logger = LoggerFactory.getLogger(MiscCmd.class);

  /**
   * Searched in this order by short names, so the first package that holds a matching class wins.
   */
  private String[] cmdHandlerPackages = {"com.cyrelix.nea.core.cmd", "com.cyrelix.nea.core.control.ejb.command.imgupload"};

  /**
   * Only successful short-name lookups are cached, so a missing name is searched again on every
   * call.
   */
  private Hashtable<String, Class> cmdHandlerClasses = new Hashtable<String, Class>();

  public MiscCmd() {
  }


  /**
   * The caller owns conn and it is not closed here; the command name comes from the argument, not
   * from the JSON.
   */
  public CmdResult execute(String cmd, DefaultWebEvent event, Connection conn) throws Exception {
    long startTime = System.currentTimeMillis();
    logger.debug(event.toDetailString());

    UserWebImpl userWeb = event.getContext().getUserWeb();

    helper.getOperator(event);

    MessagesHolder mh = MessagesHolder.getInstance();

    CmdHandler cmdHandler = null;
    try {
      JSONObject jo = (JSONObject) event.getParameterValue("jsonObject");
      cmdHandler = findCmdHandler(cmd);

      // The guest check runs before the handler gets any context, so a guest calling a handler
      // that refuses guests gets "login-first" and nothing else runs.
      if (userWeb.isGuest() && !cmdHandler.allowGuest()) {
        throw new NDSException("login-first");
      }
			cmdHandler.setContext(event, conn);

      cmdHandler.prepare(jo);

			cmdHandler.setDefaultWebEventHelper(helper);

      CmdResult result = cmdHandler.execute(jo);
      return result;
    } catch (Throwable t) {
      logger.error("exception", t);

      if (t instanceof NDSException)
        throw (NDSException) t;

      throw new NDSException(t.getMessage(), t);
    } finally {
      // Elapsed time in seconds; 1500 ms logs as 1.5.
      logger.debug(cmd + " takes " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
    }
  }

  @Override
  public ValueHolder execute(DefaultWebEvent event) throws RemoteException, NDSException {
    long startTime = System.currentTimeMillis();
    logger.debug(event.toDetailString());

    UserWebImpl userWeb = event.getContext().getUserWeb();

    helper.getOperator(event);

    MessagesHolder mh = MessagesHolder.getInstance();

    Connection conn = null;
    String cmd = null;
    CmdHandler cmdHandler = null;
    try {
      JSONObject jo = (JSONObject) event.getParameterValue("jsonObject");
      conn = helper.getConnection(event);
      // A missing jsonObject parameter fails here with cmdHandler still null, so the error is
      // wrapped and thrown rather than suppressed.
      cmd = jo.getString("cmd").trim();
      cmdHandler = findCmdHandler(cmd);

      if (userWeb.isGuest() && !cmdHandler.allowGuest()) {
        throw new NDSException("login-first");
      }
			cmdHandler.setContext(event, conn);

      cmdHandler.prepare(jo);

			cmdHandler.setDefaultWebEventHelper(helper);

      CmdResult result = cmdHandler.execute(jo);

      ValueHolder holder = new ValueHolder();
      holder.put("message", MessagesHolder.getInstance().
              translateMessage(result.getMessage(), event.getLocale()));
      holder.put("code", (result.getCode()));

      // "data" is set only when the result has a data object.
      if (result.getDataObject() != null) { // wrap for other forwarding
        holder.put("data", result.getDataObject());
      }

      JSONObject restResult = new JSONObject();
			// getObject is preferred over getDataObject; if both are null, org.json drops the key
			// and restResult stays empty.
			restResult.put("result", (null != result.getObject() ? result.getObject() : result.getDataObject()));
			holder.put("restResult", restResult);

      return holder;
    } catch (Throwable t) {
      logger.error("exception", t);

      // Suppression needs a found handler that asks for it; the failure then returns as code 0
      // with the localized message instead of an exception.
      if (cmdHandler != null && cmdHandler.supressExcepion()) {
        ValueHolder holder = new ValueHolder();
        holder.put("code", 0);
        holder.put("message", t.getLocalizedMessage());

        JSONObject restResult = new JSONObject();
        restResult.put("notify", "error");
        // The stack trace is exposed only outside production or to an admin user.
        if (!ConfigValues.PRODUCTION_ENV || cmdHandler.isAdmin(userWeb)) {
          restResult.put("debug", DebugContextHolder.getDebugStackTrace(t));
        }
        holder.put("restResult", restResult);

        return holder;
      }

      if (t instanceof NDSException)
        throw (NDSException) t;

      throw new NDSException(t.getMessage(), t);
    } finally {
      // Closes only a connection this method opened, and close errors are swallowed so they cannot
      // replace the result or the original exception.
      try {
        if (conn != null)
          helper.closeConnection(conn, event);
      } catch (Throwable t) {
      }
      // cmd is still null here when the JSON could not be read.
      logger.debug(cmd + " takes " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
    }
  }

  /**
   * A name with a dot after its first character is taken as a full class name, with the size
   * matrix package prefix rewritten, and is never cached. Otherwise "saveOrder" becomes
   * "SaveOrder" and is tried as com.cyrelix.nea.core.cmd.SaveOrder, then in the imgupload package.
   * Each call returns a new handler instance.
   */
  protected CmdHandler findCmdHandler(String cmd) throws Exception {
    CmdHandler cmdHandler = null;
    if (cmd.indexOf(".") > 0) {
      String className = cmd;
      // rename the size matrix classes
      className = StringUtils.replace(className, "com.cyrelix.nea.core.sizematrix.cmd", "cn.lannolin.leap.size.cmd");
      // Loads without running static initializers; a ClassNotFoundException propagates and execute
      // wraps it.
      cmdHandler = newCmdHandler(Class.forName(className, false, MiscCmd.class.getClassLoader()));
    } else {
      String cmdHandlerName = capitalizeFirstLetter(cmd);
      Class clazz = cmdHandlerClasses.get(cmdHandlerName);
      if (clazz == null) {
        for (String packageName : cmdHandlerPackages) {
          String className = packageName + "." + cmdHandlerName;
          try {
            // Only ClassNotFoundException moves on to the next package; a found class that is not
            // a CmdHandler throws and ends the search.
            clazz = Class.forName(className, false, MiscCmd.class.getClassLoader());
            cmdHandler = newCmdHandler(clazz);
          } catch (ClassNotFoundException e) {
            continue;
          }
          break;
        }
        if (cmdHandler == null) {
          logger.error("Fail to find cmdhandler " + cmdHandlerName + " in packages: " + Arrays.toString(cmdHandlerPackages));
          throw new NDSException("cmdhandler " + cmdHandlerName + " not found");
        }

        cmdHandlerClasses.put(cmdHandlerName, clazz);
      } else {
        // Cached classes already passed the CmdHandler check, so they are instantiated directly.
        cmdHandler = (CmdHandler) clazz.newInstance();
      }
    }

    return cmdHandler;
  }

  /**
   * Rejects classes not assignable to CmdHandler with a "not found" error, then uses the
   * no-argument constructor.
   */
  private static CmdHandler newCmdHandler(Class clazz) throws Exception {
    if (!CmdHandler.class.isAssignableFrom(clazz)) {
      throw new NDSException("cmdhandler " + clazz.getName() + " not found");
    }
    return (CmdHandler) clazz.newInstance();
  }

  /**
   * "reload" gives "Reload"; an empty string throws StringIndexOutOfBoundsException and null
   * throws NullPointerException.
   */
  static String capitalizeFirstLetter(String data) {
    String firstLetter = data.substring(0, 1).toUpperCase();
    String restLetters = data.substring(1);
    return firstLetter + restLetters;
  }
}
