/*
 * Base for commands that read JSON input and return a CmdResult; subclasses supply execute and may
 * override prepare, allowGuest and supressExcepion. setContext fills the user, web user, locale,
 * connection, query engine and table manager, and the protected helpers read those fields, so they
 * depend on it having run. parseWebActionQuery rewrites a selection list or a query description
 * into an id list or primary-key SQL. getObjectList loads chosen columns for up to 1000 ids,
 * limited by the user's security grade and security filter.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * handle some action using DefaultWebEvent.
 */
public abstract class CmdHandler {
  protected Logger logger = LoggerFactory.getLogger(getClass());

  private String[] cmdHandlerPackages = new String[] { "com.cyrelix.nea.core.control.ejb.command.imgupload" };

  protected DefaultWebEvent event;
  protected Connection conn;
  protected QueryEngine engine;
  protected User usr;
  protected UserWebImpl userWeb;
  protected Locale locale;

  protected TableManager manager;
  protected DefaultWebEventHelper helper;

  public void setDefaultWebEventHelper(DefaultWebEventHelper helper) {
    this.helper = helper;
  }

  public boolean allowGuest() {
    return false;
  }

  public boolean supressExcepion() {
    return false;
  }

  // user and userWeb are only taken from the event when not set yet
  public void setContext(DefaultWebEvent inputEvent, Connection inputConn) throws Exception {
    if (usr == null) {
      usr = inputEvent.getContext().getUser();
    }
    if (userWeb == null) {
      userWeb = inputEvent.getContext().getUserWeb();
    }
    // Locale comes from the web user when there is one; otherwise it comes from Spring's
    // thread-bound LocaleContextHolder.
    if (userWeb != null) {
      this.locale = userWeb.getLocale();
    } else {
      this.locale = LocaleContextHolder.getLocale();
    }

    this.event = inputEvent;
    this.conn = inputConn;
    // Engine and manager are singletons, fetched again on each setContext call.
    engine = QueryEngine.getInstance();
    manager = TableManager.getInstance();
  }

  // hook for subclasses, does nothing by default
  public void prepare(JSONObject jo) throws Exception {

  }

  /**
   * Normalizes the "query" parameter of a web action.<br>
   * 1. {"table":"Image", "selection": [1,2,3]}: query becomes the comma separated ids<br>
   * 2. {"table":"Image", "query":{...} }: query is parsed and becomes the PK id sql<br>
   * 3. no query: query becomes an empty string
   * 
   * @param queryObj
   * @return the original parameter, with the query parameter converted as above
   */
  protected JSONObject parseWebActionQuery(Object queryObj) throws Exception {
    // A null queryObj returns null, not an empty object.
    JSONObject query = null;
    if (queryObj != null) {
      // Any value that is not a JSONObject is parsed from its string form, so raw JSON text is
      // also accepted.
      if (!(queryObj instanceof JSONObject))
        query = new JSONObject(queryObj.toString());
      else {
        query = (JSONObject) queryObj;
      }
      JSONArray selection = query.optJSONArray("selection");
      // A non-empty selection wins over any query; for example ["1","2","3"] builds "1,2,3".
      if (selection != null && selection.length() > 0) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < selection.length(); i++) {
          ids.append(selection.getString(i)).append(",");
        }
        // Drops the trailing comma; this is safe because the loop ran at least once.
        ids.deleteCharAt(ids.length() - 1);
        query.put("query", ids);
      } else {
        Object iqo = query.opt("query");
        // JSONObject.NULL counts as absent and ends in the empty-string branch.
        if (iqo != null && !JSONObject.NULL.equals(iqo)) {
          if (!(iqo instanceof JSONObject))
            iqo = new JSONObject(iqo.toString());
          JSONObject iq = (JSONObject) iqo;
          // Dereferences userWeb, so setContext must have found a web user before this path runs.
          QueryRequestImpl q = AjaxUtils.parseQuery(iq, this.userWeb.getSession(), this.userWeb.getUserId(), userWeb.getLocale());
          String sqlQuery = q.toPKIDSQL(true);
          query.put("query", sqlQuery);
          logger.debug(sqlQuery);
        } else if (iqo != null && iqo instanceof Expression) {
          QueryRequestImpl req = engine.createRequest(userWeb.getSession());
          Table table = TableManager.getInstance().findTable(query.get("table"));
          req.setMainTable(table.getId());
          req.addParam((Expression) iqo);
          String sqlQuery = req.toPKIDSQL(true);
          query.put("query", sqlQuery);
          logger.debug(sqlQuery);
        } else { // put empty string
          query.put("query", "");
        }
      }
    }
    return query;
  }

  public abstract CmdResult execute(JSONObject jo) throws Exception;

  // throws if the value is not found
  protected int getInt(JSONObject jo, String name) {
    // -1 is the missing-value sentinel, so a stored -1 also throws.
    int value = jo.optInt(name, -1);
    if (value == -1) {
      throw new NDSRuntimeException(name + "@cant_find@");
    }
    return value;
  }

  protected String getString(JSONObject jo, String name) {
    // optString returns an empty string for a missing key, and the check below rejects that.
    String value = jo.optString(name);
    if (Validator.isNull(value)) {
      throw new NDSRuntimeException(name + " not found in event");
    } else {
      return value;
    }
  }

  /**
   * load the resourcePath from classresource, and return the content decoded with the given encoding,
   * or null if the resource is not found
   */
  protected String getResourceAsString(String resPath, String encoding) throws Exception {
    String content = null;

    // The path is resolved by the class loader, so it is given without a leading slash.
    InputStream ins = this.getClass().getClassLoader().getResourceAsStream(resPath);
    if (ins == null)
      return null;

    ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int bytesRead = -1;
    while ((bytesRead = ins.read(buffer)) > 0) {
      outputstream.write(buffer, 0, bytesRead);
    }
    // Decoding happens once after all bytes are collected, so a multibyte character split across
    // two reads still decodes correctly.
    content = outputstream.toString(encoding);

    return content;
  }

  protected String getResourceAsString(String resPath) throws Exception {
    return getResourceAsString(resPath, "UTF-8");
  }

  protected boolean isAdmin(UserWebImpl userWeb) {
    // A user named "root" counts as admin even when isAdmin is false.
    return "root".equals(userWeb.getUserName()) || userWeb.isAdmin();
  }

  /**
   * get list of attrs (as jsonobject) for the object list, attrs not readable by user are skipped.
   * At most 1000 ids are queried.
   */
  protected JSONArray getObjectList(String tableName, JSONArray objectIds, JSONArray attrs)
      throws Exception {
    // Null or empty ids return an empty array without running a query.
    if (objectIds == null || objectIds.length() == 0)
      return new JSONArray();

    if (attrs == null)
      throw new NDSRuntimeException("Must input attrs");

    TableManager manager = TableManager.getInstance();

    QueryRequestImpl queryRequest = QueryEngine.getInstance().createRequest(event.getQuerySession());

    Table userTable = manager.getTable(tableName);
    queryRequest.setMainTable(userTable.getId());
    ArrayList<String> selections = new ArrayList<String>();
    for (int i = 0; i < attrs.length(); i++) {
      // Unknown attribute names are logged and skipped instead of failing the call.
      Column col = manager.getColumn(tableName, attrs.getString(i));
      if (col == null) {
        logger.debug("Not found column {} in table {}", attrs.getString(i), tableName);
        continue;
      }

      // A column is selected only when the user's grade is at least the column's grade; selections
      // keeps the names in the same order as the selected columns.
      if (userWeb.getSecurityGrade() >= col.getSecurityGrade()) {
        queryRequest.addSelection(col.getId());
        selections.add(attrs.getString(i));
      } else {
        logger.debug("skip since sgrade for column {} in table {} is {} > users.sgrade {} ",  attrs.getString(i), tableName,  col.getSecurityGrade() , userWeb.getSecurityGrade());
      }
    }
    // Only a warning; the loop below silently reads just the first 1000 ids.
    if (objectIds.length() > 1000) {
      logger.warn("client request too many user info {}(>1000), check this hacking guy, userid={}", objectIds.length(), userWeb.getUserId());
    }
    StringBuilder sb = new StringBuilder("in (");
    for (int i = 0; i < objectIds.length() && i < 1000; i++) {
      // getInt requires numeric ids; for example [5,7] builds "in (5,7)".
      sb.append(objectIds.getInt(i)).append(",");
    }
    // Removes the trailing comma; ids are non-empty here because of the early return.
    sb.deleteCharAt(sb.length() - 1);
    sb.append(")");

    // The condition is applied to the table's primary-key column.
    Expression expr = new Expression(new ColumnLink(new int[] { userTable.getPrimaryKey().getId() }), sb.toString(), null);

    // also put the security filter for the expression
    expr = expr.combine(userWeb.getSecurityFilter(tableName, 1), Expression.SQL_AND);
    queryRequest.addParam(expr);

    // Runs on the handler's own connection, with no bind parameters.
    JSONArray objects = engine.doQueryJSONArray(queryRequest.toSQL(), new Object[] {}, 0, -1, this.conn, true);

    JSONArray ret = new JSONArray();
    for (int i = 0; i < objects.length(); i++) {
      JSONArray row = objects.getJSONArray(i);
      JSONObject jo = new JSONObject();
      for (int j = 0; j < selections.size(); j++) {
        // Row position j maps to name j, which relies on result columns following the addSelection
        // order.
        jo.put(selections.get(j), row.get(j));
      }
      ret.put(jo);
    }

    return ret;
  }

}
