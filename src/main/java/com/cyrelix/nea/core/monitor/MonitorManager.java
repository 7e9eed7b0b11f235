package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.io.PluginController;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录操作事件的分发器，每个 schema 一个实例（Database.getMonitorManager）。
 * <p>
 * TableActionListener 按表名注册，对所有 schema 生效（监听器自行判断 schema）；schema 级监听器（MetaEventListener，按表的
 * props#monitors 调用外部 handler）属于各实例，由 reloadObjectActionListeners 重建。
 */
public class MonitorManager {
	private static final Logger logger = LoggerFactory.getLogger(MonitorManager.class);

	/**
	 * The command class of the monitor plugin
	 */
	private static final String MONITOR_PLUGIN_COMMAND = "com.cyrelix.nea.command.MonitorCommand";

	/**
	 * This list is static, so a listener added through any instance is shared by all schemas. The
	 * copy-on-write list lets a dispatch loop over a snapshot while listeners are being added.
	 */
	private static final List<TableActionListener> tableActionListeners = new CopyOnWriteArrayList<>();

	/**
	 * The whole list is replaced on reload. The field is volatile so other threads see the new
	 * list.
	 */
	private volatile List<SchemaActionListener> schemaActionListeners = new CopyOnWriteArrayList<>();

	public MonitorManager() {
	}

	/**
	 * The monitor manager of the current thread's schema
	 */
	public static MonitorManager getInstance() {
		return Database.getInstance().getLocalMonitorManager();
	}

	/**
	 * Rebuilds the schema listeners; events queued by the old ones on this thread are dropped.
	 */
	public void reloadObjectActionListeners() {
		// Pending events must be cleared while the old listeners are still in place. Once the list
		// is replaced, this thread can no longer reach them.
		clearLocalPendingEvents();
		List<SchemaActionListener> list = new CopyOnWriteArrayList<>();
		list.add(new MetaEventListener());
		schemaActionListeners = list;
		logger.debug("reload object action listeners, schema listeners={}", list.size());
	}

	/**
	 * @return true when the plugin folder (or class path) has the monitor plugin command
	 */
	public boolean isMonitorPluginInstalled() {
		PluginController pc = (PluginController) WebUtils.getServletContextManager()
				.getActor("nea.io.plugincontroller");
		if (pc == null) {
			return false;
		}
		// Each check creates a new instance of the plugin command.
		return pc.findPluginCommand(MONITOR_PLUGIN_COMMAND) != null;
	}

	/**
	 * @throws NDSException when the monitor plugin is not installed
	 */
	public void checkMonitorPlugin() throws NDSException {
		if (!isMonitorPluginInstalled()) {
			throw new NDSException("监控插件未安装(" + MONITOR_PLUGIN_COMMAND + ")");
		}
	}

	/**
	 * Registers a listener of the table named by listener.getTableName() (case insensitive), for every
	 * schema.
	 */
	public void addTableActionListener(TableActionListener listener) {
		tableActionListeners.add(listener);
		logger.debug("add table action listener {} on {}", listener.getClass().getName(),
				listener.getTableName());
	}

	/**
	 * Sends the event to the table listeners of its table, then to the schema listeners. The first
	 * exception stops the dispatch and is thrown to the caller, so a "before" listener can fail the
	 * action.
	 */
	public void dispatchEvent(ObjectActionEvent event) throws Exception {
		// The table is looked up in the event's schema, not the current thread's.
		TableManager manager = Database.getInstance().getTableManager(event.getSchema(), true);
		Table table = manager.getTable(event.getTableId());
		if (table == null) {
			logger.debug("table not found for event {}", event);
			// An event for an unknown table reaches no listener at all.
			return;
		}
		for (TableActionListener l : tableActionListeners) {
			if (table.getName().equalsIgnoreCase(l.getTableName())) {
				logger.debug("{} -> {}", event, l.getClass().getName());
				l.onAction(event);
			}
		}
		for (SchemaActionListener l : schemaActionListeners) {
			l.onAction(event);
		}
	}

	/**
	 * Runs the events the schema listeners queued on this thread; to be called after the transaction
	 * of the actions has been committed.
	 * 
	 * @return the exceptions of the queued events, empty when all went well
	 */
	public List<Exception> handleLocalPendingEvents() {
		List<Exception> exceptions = new ArrayList<>();
		// The exceptions are collected so that one failing listener does not keep the others'
		// events from running.
		for (SchemaActionListener l : schemaActionListeners) {
			if (l instanceof SchemaPendingActionListener) {
				exceptions.addAll(((SchemaPendingActionListener) l).handleLocalPendingEvents());
			}
		}
		return exceptions;
	}

	/**
	 * Drops the events the schema listeners queued on this thread; to be called after a rollback.
	 */
	public void clearLocalPendingEvents() {
		for (SchemaActionListener l : schemaActionListeners) {
			if (l instanceof SchemaPendingActionListener) {
				((SchemaPendingActionListener) l).clearLocalPendingEvents();
			}
		}
	}
}
