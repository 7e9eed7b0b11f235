/*
 * Answers a request for a table's row-level security filter. For a logged-in user it resolves the
 * named table and checks the requested permission bits. It then returns the SQL that selects the
 * primary keys that user may see, plus those keys when type is "ids". Guests get an
 * authentication-failure code instead. A denied table yields an always-false query, and either
 * case yields an empty id list when ids are asked for; the payload goes under restResult.result.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.common.fair.CmdResult;
import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get security filter sql (and optionally the permitted ids) of a table for the current user
 *
 */
public class GetTablePermission extends Command {
  private Logger logger = LoggerFactory.getLogger(GetTablePermission.class);

  public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
    try {
      ValueHolder vh = new ValueHolder();
      UserWebImpl usr = event.getContext().getUserWeb();
      // Guests stop here with the auth-failure status code, with 1009 passed to getInt as the
      // fallback value.
      if (usr.isGuest()) {
        vh.put("code", Tools.getInt(SipStatus.AUTH_FAILD.getCode(), 1009));
        vh.put("message", MessagesHolder.getInstance().translateMessage("@guest-pls-login@", usr.getLocale()));
        return vh;
      }
      JSONObject params =  (JSONObject)event.getParameterValue("JSONOBJECT");
      String tableName = params.getString("table");
      String type = params.getString("type");
      // directory is a permission bitmask and defaults to 1 when the parameter is absent.
      int directory = params.optInt("directory", 1);
      TableManager tableManager = TableManager.getInstance();
      Table table = tableManager.findTable(tableName);
      JSONObject result = new JSONObject();
      // Every bit of directory must be set in the user's permission. With permission 3, directory
      // 1 passes (3 & 1 = 1), while directory 2 against permission 1 fails (1 & 2 = 0).
      if(table != null && ((usr.getPermission(table) & directory) == directory)) {
        QueryEngine engine = QueryEngine.getInstance();
        QueryRequestImpl query = engine.createRequest(usr.getSession());
        query.setMainTable(table.getId());
        query.addSelection(table.getPrimaryKey().getId());
        // The security filter for this user and mask narrows the primary-key selection, so both
        // the SQL and the id list cover only permitted rows.
        query.addParam(SecurityUtils.getSecurityFilter(table.getName(), directory, usr.getUserId(), usr.getSession()));
        String sql = query.toSQL();
        result.put("sql", sql);
        if(type.equals("ids")) {
          List idList = engine.doQueryList(sql);
          result.put("ids", idList);
        }
      } else {
        if(table != null) {
          // A known but denied table still gives the caller a valid SQL string whose condition
          // never holds; an unknown table gets no sql key at all.
          result.put("sql", "select id from " + table.getName() + " where 1 != 1");
        }
        if(type.equals("ids")) {
          List<Long> idList = new ArrayList<Long>();
          result.put("ids", idList);
        }
      }
      logger.info("params: " + params + ", for usr id=" + usr.getUserId() + ": " + result.optString("sql"));
      vh.put("code",CmdResult.SUCCESS.getCode());
      vh.put("message",MessagesHolder.getInstance().translateMessage("@complete@",usr.getLocale()));
      vh.put("restResult", new JSONObject().put("result", result));
      return vh;
    } catch (Throwable t) {
      // Any failure, including a missing table or type parameter rejected by getString, surfaces
      // as NDSException with the original as cause.
      throw new NDSException(t.getMessage(),t);
    }
  }
}
