package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.EventContext;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.ClientControllerWebImpl;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.schema.TriggerHolder;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.Getter;
import lombok.Setter;

/**
 * What a Command needs around its event: the operator, the connection of the event's context,
 * nested events, table triggers and the state machine it runs in.
 */
@Getter
@Setter
public class DefaultWebEventHelper {
	private static final Logger logger = LoggerFactory.getLogger(DefaultWebEventHelper.class);

	/**
	 * Name of the query session attribute holding the operator's ad_client_id.
	 */
	public static final String AD_CLIENT_ID = "$AD_CLIENT_ID$";

	/**
	 * Set per Command by the controller, so a helper holds the machine of the event being
	 * processed.
	 */
	private StateMachine stateMachine;

	public DefaultWebEventHelper() {
	}

	/**
	 * @return the user the event runs for (the signed-in user of a web event)
	 */
	public User getOperator(DefaultWebEvent event) {
		try {
			// Any failure, including a null context, is wrapped in the unchecked
			// NDSRuntimeException.
			return event.getContext().getUser();
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to find operator of the event: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the connection of the event's context, opened when it has none yet
	 */
	public Connection getConnection(DefaultWebEvent event) {
		// Callers release the connection through closeConnection, so a connection held by a user
		// transaction stays open.
		return event.getContext().getConnection(true);
	}

	/**
	 * Closes conn, except while the context's user transaction holds it (the controller commits
	 * and closes it when the transaction ends).
	 */
	public void closeConnection(Connection conn, DefaultWebEvent event) throws SQLException {
		if (conn == null) {
			return;
		}
		EventContext ctx = event.getContext();
		// Compared by identity; getConnection(false) only returns the context's connection and
		// opens none.
		if (ctx != null && ctx.isInUserTransaction() && conn == ctx.getConnection(false)) {
			return;
		}
		// An already closed connection is left alone.
		if (!conn.isClosed()) {
			conn.close();
		}
	}

	/**
	 * Runs a nested event (its parameter "command" names the Command) in the same context, so it
	 * joins the user transaction of the calling event if there is one.
	 */
	public ValueHolder handleEvent(DefaultWebEvent event) throws NDSException, RemoteException {
		return ClientControllerWebImpl.getInstance().handleEvent(event);
	}

	public TableManager getTableManager() {
		return TableManager.getInstance();
	}

	/**
	 * @param mustExist when true a session without ad_client_id is an error, else -1 is returned
	 * @return the ad_client_id of the session's user
	 */
	public int getAdClientId(QuerySession session, boolean mustExist) {
		// A null session passes null, so the default -1 applies.
		int id = Tools.getInt(session == null ? null : session.getAttribute(AD_CLIENT_ID), -1);
		// Because -1 means "not found", it can never be returned as a real id when mustExist is
		// set.
		if (id == -1 && mustExist) {
			throw new NDSRuntimeException("ad_client_id not found in query session");
		}
		return id;
	}

	/**
	 * Calls the stored procedure set as the table's trigger for the action (AC, AM, BD, ...), if
	 * any, with the object id (and, for version 3, the user id) on conn.
	 */
	public void doTrigger(String action, Table table, int objectId, Connection conn, User user) throws Exception {
		TriggerHolder.VersionedTrigger trigger = table.getTrigger(action);
		// A table with no trigger for the action is not an error.
		if (trigger == null) {
			return;
		}
		ArrayList<Object> params = new ArrayList<Object>();
		// objectId is always the first parameter; version 3 adds the user id as the second.
		params.add(objectId);
		logger.debug("trigger {} of {} on {} id={}", trigger.getName(), action, table.getName(), objectId);
		switch (trigger.getVersion()) {
		// Versions 1 and 2 pass the same parameters and differ only in the boolean given to
		// executeStoredProcedure.
		case 1:
			QueryEngine.getInstance().executeStoredProcedure(trigger.getName(), params, false, conn);
			break;
		case 2:
			QueryEngine.getInstance().executeStoredProcedure(trigger.getName(), params, true, conn);
			break;
		case 3:
			// Only version 3 reads user, so only there must it be non-null.
			params.add(user.getId());
			QueryEngine.getInstance().executeStoredProcedure(trigger.getName(), params, true, conn);
			break;
		default:
			// An unknown version throws before any procedure is called.
			throw new NDSException("unsupported version of trigger:" + trigger.getName() + " for table: " + table.getName());
		}
	}
}
