/*
 * Parses the posted query description under data for the current user and returns the where
 * clauses of the parsed query under data.security. Each clause has its $USER_NAME$ placeholder
 * replaced by that user's name. The where-clause list is read by reflection from a private field
 * of the Oracle query implementation.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.db.oracle.QueryRequestImpl;
import com.cyrelix.nea.util.NDSException;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * get the security where clauses of a parsed query for the current user
 *
 */
public class GetTableSecurity extends Command {

	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {

		ValueHolder holder = new ValueHolder();

		try {

			JSONObject jsonObject = (JSONObject) event.getParameterValue("jsonObject");

			logger.debug("---- params [jsonObject]:" + jsonObject.toString());
			
			JSONObject jo = jsonObject.optJSONObject("data");

			// A missing data object becomes an empty one, so parsing still runs.
			if (null == jo)
				jo = new JSONObject();

			HttpServletRequest request = event.getContext().getHttpServletRequest();

			HttpServletResponse response = event.getContext().getHttpServletResponse();

			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain; charset=UTF-8");

			// The request and response objects are handed to parseQuery inside the JSON itself.
			jo.put("javax.servlet.http.HttpServletRequest", request);
			jo.put("javax.servlet.http.HttpServletResponse", response);

			logger.debug("---- params [data]:" + jo.toString());

			UserWebImpl usr = event.getContext().getUserWeb();

			QueryRequestImpl query = (QueryRequestImpl) AjaxUtils.parseQuery(jo, usr.getSession(), usr.getUserId(),
					usr.getLocale());

			Class userClass = query.getClass();

			// getDeclaredField searches only the runtime class itself, so the lookup succeeds only
			// when the query is exactly this QueryRequestImpl class.
			Field field = userClass.getDeclaredField("whereClause");

			field.setAccessible(true);// 允许对私有变量包括private修饰的变量进行读写权限操作

			ArrayList<String> arr = (ArrayList<String>) field.get(query);

			ArrayList<String> security = new ArrayList<String>();

			for (String s : arr) {
				// Each clause is copied with every $USER_NAME$ occurrence substituted, so the
				// parsed query's own list is left unchanged.
				security.add(s.replace("$USER_NAME$", usr.getUserName()));
			}

			logger.debug("---- result [security]:" + Arrays.toString(security.toArray()));

			holder.put("message", "@complete@");

			holder.put("code", "0");

			holder.put("data", new JSONObject().put("security", security));

		} catch (Exception e) {
			// On any exception only the message is logged, and the holder is returned with none of
			// code, message or data set.
			logger.error(e.getLocalizedMessage());
		}

		return holder;
	}

}
