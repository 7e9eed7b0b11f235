/*
 * Deletes the operator's saved queries whose ids come in the event's "chks" JSON array, then
 * returns a holder with a translated completion message and code "0". Each id gets its own delete
 * that matches on both user_id and id, so ids belonging to another user remove nothing.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Deletes query from the list of queries of the user
 */
public class DelFavResult extends Command {

  public ValueHolder execute(DefaultWebEvent event) throws java.rmi.RemoteException, NDSException {

    logger.debug(event.toDetailString());
    
    User usr=helper.getOperator(event);
    
    try {
	  	// optJSONArray yields null when "chks" is absent or not an array, and then nothing is
	  	// deleted.
	  	JSONArray ja=event.getJSONObject().optJSONArray("chks");
	  	if( ja!=null )
	  	{
	  		for(int i=0;i<ja.length();i++)
	  		{
	  		  QueryEngine.getInstance().executeUpdate("delete from ad_user_query where user_id=? and id=?",new Object[] {
	  			  usr.getId(),ja.getInt(i)
	  		  });
	  		}
	  	}  
    } catch (JSONException tx) {
      // Reached when getInt meets an element that cannot be read as an int; deletes already run
      // for earlier ids are not undone here.
      throw new NDSException(tx.getMessage(), tx);
    }
    
    ValueHolder holder = new ValueHolder();
    holder.put("message",MessagesHolder.getInstance().translateMessage("@complete@",event.getLocale()));
    holder.put("code","0");
    
    return holder;        
  }
}
