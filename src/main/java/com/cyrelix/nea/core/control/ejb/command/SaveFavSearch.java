/*
 * Saves a favourite search for the operator as a new ad_user_query row holding the table id, the
 * qlcid, a name and the query XML, then returns a locale-translated completion message with code
 * "0".
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;

import java.rmi.RemoteException;

public class SaveFavSearch extends Command{
	@Override
	public ValueHolder execute(DefaultWebEvent event) throws RemoteException, NDSException {
		logger.debug(event.toDetailString());
		
		User usr = helper.getOperator(event);
		// Both ids fall back to -1 through Tools.getInt, and that -1 is inserted as-is rather than
		// rejected.
		int tableId = Tools.getInt(event.getParameterValue("table", true), -1);
		
		int qlcId = Tools.getInt(event.getParameterValue("qlcid", true), -1);
		
		String xml = (String)event.getParameterValue("xml", true);
		String name = (String)event.getParameterValue("name", true);
		// The row id comes from the get_sequences database function. The XML is bound as a
		// StringBuilder, as SaveFavResult does with its JSON.
		QueryEngine.getInstance().executeUpdate("insert into ad_user_query(id,user_id,ad_table_id,qlcid,name,queryobj) values (get_sequences('ad_user_query'), ?,?,?,?,?)", new Object[] {usr.getId(),tableId, qlcId, name, new StringBuilder(xml)});
		ValueHolder holder = new ValueHolder();
		holder.put("message",MessagesHolder.getInstance().translateMessage("@complete@",event.getLocale()));
		holder.put("code","0");	
		return holder;
	}
}
