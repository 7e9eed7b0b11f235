/*
 * Removes the operator's saved queries listed by id in the "chks" JSON array, one delete per id
 * restricted to that user, and reports completion with code "0".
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
public class DelFavSearch extends Command {

  public ValueHolder execute(DefaultWebEvent event) throws java.rmi.RemoteException, NDSException {

    logger.debug(event.toDetailString());
    
    User usr=helper.getOperator(event);
    
    try {
	  	// A missing "chks" skips all deletes, but the success message is still returned.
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
      // A non-numeric element stops the loop here, after deletes for earlier ids have already run.
      throw new NDSException(tx.getMessage(), tx);
    }
    
    ValueHolder holder = new ValueHolder();
    holder.put("message",MessagesHolder.getInstance().translateMessage("@complete@",event.getLocale()));
    holder.put("code","0");
    
    return holder;        
  }
}
