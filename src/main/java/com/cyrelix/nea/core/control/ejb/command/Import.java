package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.monitor.ObjectActionEvent;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports records into a table, as JSONObjectCreate and ImportTableTemplate send them: the event
 * parameters of ObjectCreate, each column an array with one value per record, and
 * <ul>
 * <li>update_on_unique_constraints - Y: a record whose alternate key value already exists updates
 * that record (AM) instead of creating another; default N</li>
 * </ul>
 * Unlike ObjectCreate a bad record does not stop the import: it is left out and reported, the
 * others are saved.
 * <p>
 * Answers code (0, or -1 when a record failed), message and restResult {total, count (records
 * saved), ids (of the records saved), errors: [{row (1-based record number), message}]}.
 */
public class Import extends ObjectCreate {

	/**
	 * record index to the message of its first error
	 */
	private final TreeMap<Integer, String> errors = new TreeMap<Integer, String>();

	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		logger.debug(event.toDetailString());
		User usr = helper.getOperator(event);
		Table table = getTable(event, usr);
		// Only the first value of the parameter counts; anything other than "Y" (any case) means
		// N.
		boolean update = "Y".equalsIgnoreCase((String) event.getParameterValue("update_on_unique_constraints", true));
		Connection conn = helper.getConnection(event);
		try {
			// With minRows 0, this is 0 when no create column has a value, so an empty import
			// fails here instead of saving one blank record.
			int rows = prepareRows(event, table, conn);
			if (rows == 0) {
				throw new NDSException("没有要导入的数据");
			}
			DirectColumnObtain obtain = new DirectColumnObtain();
			obtain.setConnection(conn);
			// A bad value does not end the import; the bad records are read from obtain below.
			obtain.setBestEffort(true);
			Map<Column, Object[]> values = obtainValues(event, table, rows, obtain);
			// putIfAbsent keeps the first message of a record: alternate key errors from
			// prepareRows come before value errors.
			for (Map.Entry<Integer, String> e : obtain.getInvalidRows().entrySet()) {
				errors.putIfAbsent(e.getKey(), e.getValue());
			}
			for (Object[] invalid : obtain.getInvalids()) {
				// As cast here, invalid[0] is the record index and invalid[2] its message.
				errors.putIfAbsent((Integer) invalid[0], (String) invalid[2]);
			}
			Column ak = table.getAlternateKey();
			JSONArray ids = new JSONArray();
			for (int i = 0; i < rows; i++) {
				if (errors.containsKey(i)) {
					continue;
				}
				Map<String, Object> record = getRecord(values, i);
				// With auto-commit on, each record is its own transaction, committed on success.
				// When it is off, the caller's transaction is kept and a savepoint per record lets
				// a failed record be undone without losing the earlier ones.
				boolean auto = conn.getAutoCommit();
				if (auto) {
					conn.setAutoCommit(false);
				}
				Savepoint sp = auto ? null : conn.setSavepoint();
				try {
					int id = -1;
					// Looks up the record to update only when updating is asked for, the table has
					// an alternate key and the record has a value for it. Otherwise id stays -1
					// and the record is inserted.
					if (update && ak != null && record.get(ak.getName()) != null) {
						id = QueryEngine.getInstance().doQueryInt("select " + table.getPrimaryKey().getName() + " from "
								+ table.getRealTableName() + " where " + ak.getName() + "=?",
								new Object[] { record.get(ak.getName()) }, conn);
					}
					if (id == -1) {
						id = insertRow(event, table, record, usr, conn);
					} else {
						updateRow(event, table, id, record, usr, conn);
					}
					if (auto) {
						conn.commit();
					}
					ids.put(id);
				} catch (Exception e) {
					logger.debug("import row " + (i + 1) + " of " + table.getName(), e);
					if (sp != null) {
						conn.rollback(sp);
					} else {
						conn.rollback();
					}
					errors.put(i, e.getMessage());
				} finally {
					// Gives the connection back with auto-commit as it came.
					if (auto) {
						conn.setAutoCommit(true);
					}
				}
			}
			JSONArray errs = new JSONArray();
			for (Map.Entry<Integer, String> e : errors.entrySet()) {
				// Reported rows are 1-based: record index 0 is row 1.
				errs.put(new JSONObject().put("row", e.getKey() + 1).put("message", e.getValue()));
			}
			JSONObject restResult = new JSONObject();
			restResult.put("total", rows);
			restResult.put("count", ids.length());
			restResult.put("ids", ids);
			restResult.put("errors", errs);
			ValueHolder holder = new ValueHolder();
			// The code is -1 as soon as one record failed, even though the others were saved.
			holder.put("code", errs.length() == 0 ? 0 : -1);
			holder.put("message", errs.length() == 0
					? MessagesHolder.getInstance().translateMessage("@complete@", event.getLocale())
					: "共" + rows + "行, 导入" + ids.length() + "行, 失败" + errs.length() + "行");
			holder.put("restResult", restResult);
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
	 * An import may carry no record (then it fails with a message)
	 */
	@Override
	protected int minRows() {
		// Zero lets prepareRows return 0 when nothing was sent, which execute turns into an error.
		return 0;
	}

	/**
	 * A record with an unknown reference value is left out and reported.
	 */
	@Override
	protected void onInvalidValue(int row, String message) {
		// Does not throw, so prepareRows goes on; the record is skipped in execute. The first
		// message of a record is kept.
		errors.putIfAbsent(row, message);
	}

	/**
	 * Sets the record's values and the modifier on the existing record id, runs the AM trigger and
	 * dispatches the AM event.
	 */
	private void updateRow(DefaultWebEvent event, Table table, int id, Map<String, Object> record, User usr,
			Connection conn) throws Exception {
		// The modifier and date are set only when the record left them empty.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		putSystemValue(table, record, "MODIFIERID", usr.getId());
		putSystemValue(table, record, "MODIFIEDDATE", now);
		StringBuilder sql = new StringBuilder("update ").append(table.getRealTableName()).append(" set ");
		ArrayList<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : record.entrySet()) {
			// A comma goes before every assignment but the first.
			sql.append(params.isEmpty() ? "" : ",").append(e.getKey()).append("=?");
			params.add(e.getValue());
		}
		sql.append(" where ").append(table.getPrimaryKey().getName()).append("=?");
		params.add(id);
		QueryEngine.getInstance().executeUpdate(sql.toString(), params.toArray(), conn);
		afterAction(event, table, id, ObjectActionEvent.ActionType.AM, usr, conn);
	}
}
