/*
 * Saves back-end translation texts from a request. execute rejects guests, takes the table, column
 * and action sections from the request's param object, and runs updateDef on each inside one
 * transaction, so all three sections are written together or not at all. updateDef writes one
 * ad_trans record per row and language, under the "message" category. On success the translation
 * cache is cleared so later lookups read the new texts.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.common.fair.CmdResult;
import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.rest.SipStatus;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.LanguageManager;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetTrans extends Command {
	private Logger logger = LoggerFactory.getLogger(SetTrans.class);
	public SetTrans() {
	}

	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		try {
			ValueHolder vh = new ValueHolder();
			User usr = helper.getOperator(event);

			if (usr.isGuest()) {
				// Guests get an authentication-failure code, with 1009 as the fallback given to
				// Tools.getInt, and no database work is done.
				vh.put("code", Tools.getInt(SipStatus.AUTH_FAILD.getCode(), 1009));
				vh.put("message", MessagesHolder.getInstance().translateMessage("@guest-pls-login@", usr.getLocale()));
				return vh;
			}

			JSONObject paramsO = (JSONObject) event.getParameterValue("JSONOBJECT");
			// getJSONObject throws when a section is absent, so the request must carry param with
			// table, column and action; that failure is wrapped in NDSException by the outer
			// catch.
			JSONObject params = paramsO.getJSONObject("param");
			JSONObject tableDef = params.getJSONObject("table");
			JSONObject columnDef = params.getJSONObject("column");
			JSONObject actionDef = params.getJSONObject("action");

			Connection conn = null;
			try {
				conn = QueryEngine.getInstance().getConnection();
				conn.setAutoCommit(false);
				updateDef(usr, conn, tableDef);
				updateDef(usr, conn, columnDef);
				updateDef(usr, conn, actionDef);
				conn.commit();
			}catch(Exception exp) {
				// A failure in any section undoes the writes of all three, and the caller sees
				// only a generic update error while the cause goes to the debug log.
				conn.rollback();
				logger.debug(exp.toString());
				throw new NDSException("update error");
			}finally {
				if(null != conn) {
					try {
						// Auto-commit is turned back on before the connection is handed back to
						// QueryEngine, so its next user does not inherit a manual transaction.
						conn.setAutoCommit(true);
						QueryEngine.getInstance().closeConnection(conn);
					}catch(Exception exp) {
						logger.debug(exp.toString());
					}
					
				}			
			}
			
			 // Reached only after a successful commit, so a rolled-back save leaves the cache as
			 // it was.
			 WebUtils.clearTranslationCache();
			 vh.put("code", CmdResult.SUCCESS.getCode());	
			vh.put("message", MessagesHolder.getInstance().translateMessage("@complete@", usr.getLocale()));
			return vh;
		} catch (Throwable t) {
			throw new NDSException(t.getMessage(), t);
		}
	}


	/**
	 * A null section, or one with a missing or empty rowData array, is skipped without touching
	 * the database.
	 */
	private void updateDef(User usr,Connection conn,JSONObject Def) throws Exception{
		if(null ==Def)
			return;
		JSONArray rowData = Def.optJSONArray("rowData");
		if (null == rowData || rowData.length() == 0) {
			return;
		}

		int catId = QueryEngine.getInstance().doQueryInt("select id from cat where name=?", new Object[] { "message" },conn);

		ArrayList<LanguageManager.Lang> languages = LanguageManager.getInstance().getAllLanguages(true);

		JSONObject item = null;
		LanguageManager.Lang langObj = null;
		boolean exist = true;
		int id = -1;
		for (int i = 0; i < rowData.length(); i++) {
			item = rowData.getJSONObject(i);
			String transKey = item.optString("transKey");
			if (Validator.isNull(transKey))
				continue;
			// Keys are lowercased before lookup and storage, so "Save" and "save" address the same
			// entry.
			transKey = transKey.toLowerCase();
			for (int j = 0; j < languages.size(); j++) {
				langObj = languages.get(j);
				String localeKey = langObj.getLocalekey();
				int languageId = langObj.getId();
				if (languageId < 0) {
					continue;
				}

				// Each language's value sits in the row under that language's locale key, and a
				// language whose key is absent is left unchanged; for example, a row with transKey
				// "Save" and a value under one locale key writes exactly one ad_trans record.
				String transValue = item.optString(localeKey, null);

				if (null == transValue)
					continue;

				id = QueryEngine.getInstance().doQueryInt(
						"select id from ad_trans where loc='BACK_END' and cat_id=? and kv= ? and b_language_id= ? ",
						new Object[] { catId, transKey, languageId });

				// A negative id from the lookup is taken to mean there is no BACK_END record yet
				// for this key and language.
				exist = id >= 0;

				if (!exist) {
					// A new record takes its id from the ad_trans sequence and stores the
					// operator's client, org and user id.
					id = QueryEngine.getInstance().getSequence("ad_trans",conn);

					QueryEngine.getInstance().executeUpdate(
							"insert into ad_trans (id ,b_language_id,loc,cat_id,kv,trans,ad_client_id,ad_org_id,ownerid,creationdate,isactive ) values (?,?,?,?,?,?,?,?,?,sysdate,'Y')",
							new Object[] { id, languageId, "BACK_END", catId, transKey, transValue, usr.getClientId(),
									usr.getOrgId(), usr.getId() },conn);
				} else {
					QueryEngine.getInstance().executeUpdate(
							"update ad_trans set trans= ? , modifieddate=sysdate where cat_id=? and kv= ? and b_language_id= ? ",
							new Object[] { transValue, catId, transKey, languageId },conn);
				}
			}

		}

		
	}
}
