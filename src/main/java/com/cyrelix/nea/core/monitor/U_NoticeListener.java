/*
 * Listener for the u_notice table that, on SUBMIT actions only, reads the query engine, the
 * event's connection and the object id, and makes no further call with them.
 */
package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.query.QueryEngine;

import java.sql.Connection;

public class U_NoticeListener implements TableActionListener{
    public String getTableName() {
        return "u_notice";
    }
    @Override
    public void onAction(ObjectActionEvent e) throws Exception {
        if (e.getActionType() == ObjectActionEvent.ActionType.SUBMIT) {
            QueryEngine engine = QueryEngine.getInstance();
            Connection conn = (Connection) e.getContext().get("connection");
            int objectId = e.getObjId();
        }
    }
}
