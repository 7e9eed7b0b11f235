package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.core.monitor.ObjectActionEvent;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.security.NDSSecurityException;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Creates records of a table from the event:
 * <ul>
 * <li>table - name or id of the table</li>
 * <li>&lt;column name&gt; - the value of a column that may be set on create (case-insensitive), or an
 * array with one value per record; a single value serves every record</li>
 * <li>&lt;column name&gt;__&lt;AK name&gt; - for a reference column: the alternate key value of the
 * referenced record instead of its id</li>
 * </ul>
 * Values are read as DirectColumnObtain reads them (column defaults, limited values, not-null
 * checks). Each record gets its id from the table's sequence, the operator as owner and modifier,
 * then the table's AC trigger runs and the AC object action event is dispatched to the monitors.
 * The operator needs write permission (3) on the table's security directory.
 * <p>
 * Answers code 0, message, and objectid (id of the first record created).
 */
public class ObjectCreate extends Command {

	/**
	 * permission bits of the table's security directory needed to create: read and write
	 */
	protected static final int WRITE_PERMISSION = 3;

	/**
	 * All records use one connection. A failing record throws out of the loop and fails the whole
	 * request; only the first created id is answered.
	 */
	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		logger.debug(event.toDetailString());
		User usr = helper.getOperator(event);
		Table table = getTable(event, usr);
		Connection conn = helper.getConnection(event);
		try {
			int rows = prepareRows(event, table, conn);
			DirectColumnObtain obtain = new DirectColumnObtain();
			obtain.setConnection(conn);
			Map<Column, Object[]> values = obtainValues(event, table, rows, obtain);
			// Stays -1 only when rows is 0, which minRows 1 prevents here.
			int objectId = -1;
			for (int i = 0; i < rows; i++) {
				int id = insertRow(event, table, getRecord(values, i), usr, conn);
				if (objectId == -1) {
					objectId = id;
				}
			}
			ValueHolder holder = new ValueHolder();
			holder.put("code", 0);
			holder.put("message", MessagesHolder.getInstance().translateMessage("@complete@", event.getLocale()));
			holder.put("objectid", objectId);
			return holder;
		} catch (NDSException e) {
			throw e;
		} catch (Exception e) {
			throw new NDSException(e.getMessage(), e);
		} finally {
			try {
				helper.closeConnection(conn, event);
			} catch (Exception e) {
				logger.error("Fail to close connection", e);
			}
		}
	}

	/**
	 * The table of the event parameter "table", checked for the add action and the operator's write
	 * permission on its directory.
	 */
	protected Table getTable(DefaultWebEvent event, User usr) throws NDSException {
		// The first value counts when the parameter has several.
		Object tableParam = event.getParameterValue("table", true);
		Table table = tableParam == null ? null : helper.getTableManager().findTable(tableParam);
		if (table == null) {
			throw new NDSException("不存在该表:" + tableParam);
		}
		// Both permission bits are needed: permission 1 (read only) gives 1 and is refused;
		// permission 7 gives 3 and passes. A missing operator or operator id is refused too.
		if (!table.isActionEnabled(Table.ADD) || usr == null || usr.getId() == null
				|| (SecurityUtils.getPermission(table.getSecurityDirectory(), usr.getId().intValue()) & WRITE_PERMISSION) != WRITE_PERMISSION) {
			throw new NDSSecurityException("@no-permission@");
		}
		return table;
	}

	/**
	 * The columns of the table that are set on create: mask "create edit", not virtual, not the
	 * primary key.
	 */
	protected ArrayList<Column> getCreateColumns(Table table) {
		ArrayList<Column> cols = new ArrayList<Column>();
		Column pk = table.getPrimaryKey();
		for (Column col : table.getColumns(new int[] { Column.MASK_CREATE_EDIT }, false, Integer.MAX_VALUE)) {
			// The primary key is matched by id and left out, since insertRow sets it from the
			// sequence.
			if (col.isVirtual() || (pk != null && pk.getId() == col.getId())) {
				continue;
			}
			cols.add(col);
		}
		return cols;
	}

	/**
	 * Turns the reference columns given by alternate key ("NAME__AK") into their ids (a value not
	 * found is an error), and makes every column parameter an array of one value per record.
	 * 
	 * @return the number of records: the longest value array, at least 1
	 */
	protected int prepareRows(DefaultWebEvent event, Table table, Connection conn) throws NDSException {
		// The first pass counts the records. For example, NAME=[a,b,c] with QTY=5 gives 3 records,
		// and QTY later becomes [5,5,5]. A column's alternate key parameter is read instead of its
		// own parameter when given.
		ArrayList<Column> cols = getCreateColumns(table);
		int rows = 0;
		for (Column col : cols) {
			String akName = getAKParamName(col);
			String[] v = akName == null ? null : event.getParameterValues(akName);
			if (v == null) {
				v = event.getParameterValues(col.getName());
			}
			if (v != null) {
				rows = Math.max(rows, v.length);
			}
		}
		// Raised to minRows, so an empty request still makes one record here (Import allows 0).
		rows = Math.max(rows, minRows());
		for (Column col : cols) {
			String akName = getAKParamName(col);
			String[] ak = akName == null ? null : event.getParameterValues(akName);
			// The resolved ids replace the column's own parameter, so obtainValues reads ids. The
			// alternate key parameter wins over the column parameter.
			if (ak != null) {
				event.setParameter(col.getName(), resolveAK(col, fill(ak, rows), conn));
			} else if (event.getParameterValue(col.getName()) != null) {
				event.setParameter(col.getName(), fill(event.getParameterValues(col.getName()), rows));
			}
		}
		return rows;
	}

	/**
	 * fewest records a request makes
	 */
	protected int minRows() {
		return 1;
	}

	/**
	 * @return "&lt;column name&gt;__&lt;AK name of the referenced table&gt;", null for a column without
	 *         reference
	 */
	protected static String getAKParamName(Column col) {
		Table ref = col.getReferenceTable();
		if (ref == null || ref.getAlternateKey() == null) {
			return null;
		}
		return col.getName() + "__" + ref.getAlternateKey().getName();
	}

	/**
	 * a single value repeated for every record, a shorter array filled with nulls
	 */
	private static String[] fill(String[] v, int rows) {
		// ["x"] with 3 rows gives [x,x,x]; [a,b] with 3 rows gives [a,b,null]. An array of the
		// right length is returned as it is.
		if (v.length == rows) {
			return v;
		}
		String[] ret = new String[rows];
		for (int i = 0; i < rows; i++) {
			ret[i] = v.length == 1 ? v[0] : (i < v.length ? v[i] : null);
		}
		return ret;
	}

	/**
	 * The ids of the records of the referenced table whose alternate key has the values; empty
	 * values stay null.
	 * 
	 * @return one id (as text) or null per value; an unknown value is handed to onInvalidValue
	 */
	private String[] resolveAK(Column col, String[] ak, Connection conn) throws NDSException {
		Table ref = col.getReferenceTable();
		String sql = "select " + ref.getPrimaryKey().getName() + " from " + ref.getRealTableName() + " where "
				+ ref.getAlternateKey().getName() + "=?";
		String[] ids = new String[ak.length];
		// Caches the ids found during this call. A value not found is not cached, so each
		// occurrence queries again and reports its own row.
		Map<String, String> found = new LinkedHashMap<String, String>();
		for (int i = 0; i < ak.length; i++) {
			// Values Validator.isNull accepts are not queried and stay null.
			if (Validator.isNull(ak[i])) {
				continue;
			}
			String id = found.get(ak[i]);
			if (id == null) {
				Object o = QueryEngine.getInstance().doQueryOne(sql, new Object[] { ak[i] }, conn);
				id = (o == null ? null : o.toString());
				if (id != null) {
					found.put(ak[i], id);
				}
			}
			if (id == null) {
				// By default this throws and ends the request. A subclass that returns leaves
				// ids[i] null.
				onInvalidValue(i, "(" + ak[i] + ")不是" + col.getDescription(Locale.CHINA) + "字段的合法数据");
			}
			ids[i] = id;
		}
		return ids;
	}

	/**
	 * A value that cannot be stored: fails the request.
	 */
	protected void onInvalidValue(int row, String message) throws NDSException {
		throw new NDSException(message);
	}

	/**
	 * The typed values of the create columns, one array per column with one value per record.
	 */
	protected Map<Column, Object[]> obtainValues(DefaultWebEvent event, Table table, int rows, DirectColumnObtain obtain)
			throws NDSException, RemoteException {
		Map<Column, Object[]> values = new LinkedHashMap<Column, Object[]>();
		for (Column col : getCreateColumns(table)) {
			// Only the first element of the vector is used, as the per-record array. A column with
			// an empty vector is left out of the map, so no record gets a value for it.
			Vector vec = obtain.getColumnValue(event, table, col, rows);
			if (!vec.isEmpty()) {
				values.put(col, (Object[]) vec.get(0));
			}
		}
		return values;
	}

	/**
	 * column name to value of the record of the row, the columns without value left out (so the
	 * database defaults apply)
	 */
	protected static Map<String, Object> getRecord(Map<Column, Object[]> values, int row) {
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (Map.Entry<Column, Object[]> e : values.entrySet()) {
			Object v = e.getValue()[row];
			if (v != null) {
				record.put(e.getKey().getName(), v);
			}
		}
		return record;
	}

	/**
	 * Inserts the record with the next id of the table's sequence and the system columns, runs the
	 * AC trigger and dispatches the AC event.
	 * 
	 * @return id of the new record
	 */
	protected int insertRow(DefaultWebEvent event, Table table, Map<String, Object> record, User usr, Connection conn)
			throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		putSystemValue(table, record, "AD_CLIENT_ID", usr.getClientId());
		putSystemValue(table, record, "AD_ORG_ID", usr.getOrgId());
		putSystemValue(table, record, "OWNERID", usr.getId());
		putSystemValue(table, record, "MODIFIERID", usr.getId());
		putSystemValue(table, record, "CREATIONDATE", now);
		putSystemValue(table, record, "MODIFIEDDATE", now);

		// The id is taken before the insert so the row, the trigger and the event all share it.
		int id = QueryEngine.getInstance().getSequence(table.getRealTableName(), conn);
		// The primary key goes first in the column list, matching the id first in params.
		StringBuilder names = new StringBuilder(table.getPrimaryKey().getName());
		StringBuilder marks = new StringBuilder("?");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(id);
		for (Map.Entry<String, Object> e : record.entrySet()) {
			names.append(",").append(e.getKey());
			marks.append(",?");
			params.add(e.getValue());
		}
		QueryEngine.getInstance().executeUpdate("insert into " + table.getRealTableName() + " (" + names + ") values ("
				+ marks + ")", params.toArray(), conn);
		afterAction(event, table, id, ObjectActionEvent.ActionType.AC, usr, conn);
		return id;
	}

	/**
	 * Sets a system column (client, org, owner, dates) the table has and the request left empty.
	 */
	protected static void putSystemValue(Table table, Map<String, Object> record, String column, Object value) {
		// Values the request set are never overwritten, and columns the table does not have are
		// skipped.
		if (value == null || table.getColumn(column) == null || record.get(column) != null) {
			return;
		}
		// Integer ids that are zero or negative (e.g. org id 0) are not stored.
		if (value instanceof Integer && ((Integer) value).intValue() <= 0) {
			return;
		}
		record.put(column, value);
	}

	/**
	 * Runs the table's trigger of the action (AC, AM) and dispatches the object action event, so
	 * the listeners of the table run in the same transaction.
	 */
	protected void afterAction(DefaultWebEvent event, Table table, int objectId, ObjectActionEvent.ActionType action,
			User usr, Connection conn) throws Exception {
		// The trigger runs before the event is dispatched, both on the caller's connection.
		helper.doTrigger(action.getType(), table, objectId, conn, usr);
		JSONObject cxt = new JSONObject();
		// The connection is passed in the context so listeners work in the same transaction.
		cxt.put("source", this);
		cxt.put("connection", conn);
		cxt.put("callevent", event);
		cxt.put("statemachine", helper.getStateMachine());
		cxt.put("javax.servlet.http.HttpServletRequest", event.getContext().getHttpServletRequest());
		ObjectActionEvent oae = new ObjectActionEvent(table.getId(), objectId, usr.getClientId(), action, usr, cxt);
		MonitorManager.getInstance().dispatchEvent(oae);
	}
}
