/*
 * Saves a favourite query for the operator as a new ad_user_query row, tied to an accepter id
 * rather than to a table, then returns a locale-translated completion message with code "0".
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;

public class SaveFavResult extends Command{
	@Override
	public ValueHolder execute(DefaultWebEvent event) throws RemoteException, NDSException {
		logger.debug(event.toDetailString());
		
		User usr = helper.getOperator(event);
		String accepterId= (String)event.getParameterValue("accepterid", true);
	
		
		String name = (String)event.getParameterValue("name", true);
		
		String json = (String)event.getParameterValue("json", true);
		// The row id comes from the get_sequences database function. The JSON text is bound as a
		// StringBuilder, while the other values are bound as given.
		QueryEngine.getInstance().executeUpdate("insert into ad_user_query(id,user_id,accepterid,name,queryobj) values (get_sequences('ad_user_query'), ?,?,?,?)", new Object[] {usr.getId(),accepterId,  name, new StringBuilder(json)});
		ValueHolder holder = new ValueHolder();
		holder.put("message",MessagesHolder.getInstance().translateMessage("@complete@",event.getLocale()));
		holder.put("code","0");	
		return holder;
	}
}
