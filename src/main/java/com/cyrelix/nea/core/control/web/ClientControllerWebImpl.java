package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.control.ejb.ClientController;
import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.ejb.StateMachine;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.EventContext;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.io.PluginController;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs events (actor "nea.web.webController"). The event parameter "command" names the Command:
 * a short name is a class of com.cyrelix.nea.core.control.ejb.command, a dotted name a class
 * name, looked up on the class path and then in the plugins.
 * <p>
 * Unless the command runs its own transaction (internalTransaction), the event asks for none
 * ("nds.control.ejb.UserTransaction"="N") or its context is already in one, the command runs in
 * a user transaction on the context's connection: committed when it returns, rolled back when
 * it throws.
 */
public class ClientControllerWebImpl implements ClientController {
	private static final Logger logger = LoggerFactory.getLogger(ClientControllerWebImpl.class);

	private static final String COMMAND_PACKAGE = "com.cyrelix.nea.core.control.ejb.command.";

	public static final String USER_TRANSACTION = "nds.control.ejb.UserTransaction";

	private final Map<String, Class<?>> commandClasses = new ConcurrentHashMap<String, Class<?>>();

	public ClientControllerWebImpl() {
	}

	/**
	 * @return the controller registered at start-up (actor "nea.web.webController"), a new one
	 *         when there is none
	 */
	public static ClientControllerWebImpl getInstance() {
		ClientControllerWebImpl controller = (ClientControllerWebImpl) ServletContextManager.getInstance()
				.getActor("nea.web.webController");
		return controller != null ? controller : new ClientControllerWebImpl();
	}

	@Override
	public ValueHolder handleEvent(DefaultWebEvent event) throws NDSException, RemoteException {
		// The command name is trimmed, so " Login " finds Login.
		String commandName = (String) event.getParameterValue("command", true);
		if (commandName == null || commandName.trim().length() == 0) {
			throw new NDSException("command not set in event");
		}
		Command command = findCommand(commandName.trim());
		// Each call gets a fresh Command instance and a fresh StateMachine.
		command.setStateMachine(new StateMachine());

		EventContext ctx = event.getContext();
		// A null context means no transaction. Inside an open user transaction, nested events join
		// the outer one.
		boolean userTransaction = ctx != null && !ctx.isInUserTransaction() && !command.internalTransaction(event)
				&& !"N".equalsIgnoreCase((String) event.getParameterValue(USER_TRANSACTION, true));
		long start = System.currentTimeMillis();
		try {
			if (!userTransaction) {
				return command.execute(event);
			}
			return executeInTransaction(command, event, ctx);
		} finally {
			// The time is logged in seconds; 1500 ms shows as 1.5.
			logger.debug("{} takes {} seconds", commandName, (System.currentTimeMillis() - start) / 1000.0);
		}
	}

	/**
	 * Runs all events in one user transaction of ctx (their context): each must succeed (no
	 * exception, code 0) or everything is rolled back. Stops at the first failure.
	 * 
	 * @param results the results of the events run, in order; the failing one last when it returned
	 * @return true when all succeeded and were committed
	 */
	public boolean handleEventsInTransaction(List<DefaultWebEvent> events, EventContext ctx, List<ValueHolder> results)
			throws NDSException, RemoteException {
		// beginTransaction marks the context as in a user transaction, so each handleEvent below
		// runs without a transaction of its own and shares this one.
		Connection conn = beginTransaction(ctx);
		boolean ok = false;
		try {
			for (DefaultWebEvent event : events) {
				ValueHolder vh = handleEvent(event);
				results.add(vh);
				// A null result counts as success; a non-zero code stops the loop and rolls
				// everything back.
				if (vh != null && !vh.isOK()) {
					return false;
				}
			}
			ok = true;
			return true;
		} finally {
			endTransaction(ctx, conn, ok);
		}
	}

	private ValueHolder executeInTransaction(Command command, DefaultWebEvent event, EventContext ctx)
			throws NDSException, RemoteException {
		Connection conn = beginTransaction(ctx);
		boolean ok = false;
		try {
			ValueHolder vh = command.execute(event);
			// ok is only set when execute returns, so any exception leads to rollback.
			ok = true;
			return vh;
		} finally {
			endTransaction(ctx, conn, ok);
		}
	}

	private Connection beginTransaction(EventContext ctx) throws NDSException {
		try {
			Connection conn = ctx.getConnection(true);
			conn.setAutoCommit(false);
			ctx.markUserTransactionStart();
			return conn;
		} catch (Exception e) {
			throw new NDSException("Fail to start transaction: " + e.getMessage(), e);
		}
	}

	/**
	 * Commits (ok) or rolls back, then closes the connection the context opened.
	 */
	private void endTransaction(EventContext ctx, Connection conn, boolean ok) throws NDSException {
		try {
			// When the connection was closed early, nothing is committed or rolled back, but the
			// pending monitor events below are still handled according to ok.
			if (conn.isClosed()) {
				logger.warn("Connection closed before the end of the transaction");
				return;
			}
			if (ok) {
				conn.commit();
			} else {
				conn.rollback();
			}
			conn.setAutoCommit(true);
		} catch (Exception e) {
			if (ok) {
				// Cleared before throwing so the finally block drops the pending monitor events of
				// a failed commit.
				ok = false;
				throw new NDSException("Fail to commit: " + e.getMessage(), e);
			}
			logger.error("Fail to rollback", e);
		} finally {
			try {
				// Always runs, so the context's connection is closed even when commit or rollback
				// fails.
				ctx.closeConnection();
			} catch (Exception e) {
				logger.error("Fail to close connection", e);
			}
			// the events the monitors queued during the transaction: sent once committed, dropped otherwise
			if (ok) {
				for (Exception e : MonitorManager.getInstance().handleLocalPendingEvents()) {
					logger.error("Fail to handle pending monitor event", e);
				}
			} else {
				MonitorManager.getInstance().clearLocalPendingEvents();
			}
		}
	}

	/**
	 * @return a new instance of the command named
	 */
	protected Command findCommand(String name) throws NDSException {
		// Only a dot after the first character marks a full class name; "Login" becomes a class of
		// COMMAND_PACKAGE.
		String className = name.indexOf('.') > 0 ? name : COMMAND_PACKAGE + name;
		Class<?> clazz = commandClasses.get(className);
		if (clazz == null) {
			try {
				clazz = Class.forName(className, true, ClientControllerWebImpl.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				PluginController pc = (PluginController) ServletContextManager.getInstance().getActor("nea.io.plugincontroller");
				Command cmd = (pc == null ? null : pc.findPluginCommand(className));
				if (cmd == null) {
					logger.error("Command not found: {}", className);
					throw new NDSException("command " + name + " not found");
				}
				// Plugin commands are returned as found and not cached in commandClasses.
				return cmd;
			}
			if (!Command.class.isAssignableFrom(clazz)) {
				throw new NDSException("command " + name + " not found");
			}
			// Only the class is cached; a new instance is created on every call.
			commandClasses.put(className, clazz);
		}
		try {
			return (Command) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new NDSException("Fail to create command " + name + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void remove() {
		commandClasses.clear();
	}
}
