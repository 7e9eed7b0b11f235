/*
 * Marks one note as read and answers with code 0 even when the note id is unusable or the update
 * fails; those cases are only logged.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;

import java.rmi.RemoteException;
import java.sql.Connection;

public class U_Note_Read extends Command {
  
  @Override
  public ValueHolder execute(DefaultWebEvent event) throws RemoteException,
      NDSException {   
    helper.getOperator(event);
    // -1 is the fallback given to Tools.getInt and marks an unusable id.
    int noteId = Tools.getInt(event.getParameterValue("noteid",true),-1);
    
    if(noteId==-1) {
      logger.error("Error retrieve note id:"+event.toDetailString());
    }else {
      Connection conn = null;
      try {
        conn = QueryEngine.getInstance().getConnection();
        Tools.getInt(QueryEngine.getInstance().doQueryOne("select ownerid from u_note where id=?",new Object[] {noteId},conn),-1);
        // The DOCSTATUS<>'READ' condition makes a repeat call leave a note that is already read
        // untouched.
        QueryEngine.getInstance().executeUpdate("UPDATE U_NOTE SET DOCSTATUS='READ' WHERE ID=? AND DOCSTATUS<>'READ'", new Object[] {noteId},conn);
       
        ValueHolder holder = new ValueHolder();
        holder.put("code", "0");
        return holder;
      }catch(Throwable tx) {
        logger.error("Fail to mark read of u_note id="+noteId,tx);
      }finally {
        try {
          // Errors on close are ignored, so they cannot replace the response.
          if(conn!=null)conn.close();
        }catch(Throwable t){}
        
      }    
    }
    ValueHolder holder = new ValueHolder();
    holder.put("code", 0);
    return holder;
  }
}
