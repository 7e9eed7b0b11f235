/*
 * Marks a u_note row as READ for the acting user when an AQ action event arrives, using the
 * connection carried in the event context.
 */
package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.query.QueryEngine;

import java.sql.Connection;

public class U_NoteListener implements TableActionListener{
    public String getTableName() {
        return "u_note";
    }
    @Override
    public void onAction(ObjectActionEvent e) throws Exception {
        // Other action types are ignored.
        if (e.getActionType() == ObjectActionEvent.ActionType.AQ) {
            QueryEngine engine = QueryEngine.getInstance();
            Connection conn = (Connection) e.getContext().get("connection");
            int objectId = e.getObjId();
            int cnt = engine.doQueryInt("select count(*) from u_note where DOCSTATUS<>'READ' and ID=? AND USER_ID = ?", new Object[] { objectId,e.getOperator().getId() }, conn);
            // The count check skips the update when the row is missing, belongs to another user,
            // or is already READ, and the update repeats those same conditions itself.
            if (cnt>0) {
                engine.executeUpdate("UPDATE U_NOTE SET DOCSTATUS='READ' WHERE ID=? AND USER_ID = ?  AND DOCSTATUS<>'READ'", new Object[] {objectId,e.getOperator().getId()}, conn);
            }
        }
    }
}
