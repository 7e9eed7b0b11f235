/*
 * Reads one value from one row of a table by following a column link, using the owner's query
 * session and a supplied connection. obj is the entry point, and parse builds and runs the query.
 */
package com.cyrelix.nea.core.control.util;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryResult;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuditObject {
	private static Logger logger =LoggerFactory.getLogger( AuditObject.class);
	
	private Table table;
	private int objectId;
	private Connection conn;
	private QuerySession ownerSession;
	public AuditObject(Table table, int objectId,Connection conn, QuerySession ownerSession){
		this.table=table;
		this.objectId=objectId;
		this.conn=conn;
		this.ownerSession=ownerSession;
	}
	
	public String obj(String name){
		return parse(table,objectId,name);
	}
	
	
	private String parse(Table tb, int objId,String columnLink) {
		// Returns an empty string for a negative id, an empty link or a null table, and also when
		// no row matches. A query failure yields N/A instead.
		if (objId < 0 || Validator.isNull(columnLink) || tb == null) {
			return "";
		}

		String value = null;

		try {

			// The link is relative to the table, so obj("name") becomes the link <table>.name,
			// selecting that single column for the row whose primary key equals objId.
			ColumnLink clink = new ColumnLink(tb.getName() + "." + columnLink);
			QueryRequestImpl query = QueryEngine.getInstance().createRequest(ownerSession);

			query.setMainTable(tb.getId());

			query.addSelection(clink.getColumnIDs(), false, null);

			Expression expr = new Expression(new ColumnLink(new int[] { tb
					.getPrimaryKey().getId() }), "=" + objId, null);
			query.addParam(expr);

			QueryResult res = QueryEngine.getInstance().doQuery(query,conn);
			if (res.next()) {
				value = res.getString(1);

			} else {
				value = "";
			}
		} catch (QueryException e) {
			logger.error(
					"fail to parse obj(" + columnLink + ") according to object "
							+ objId + ", and table " + tb, e);
			value = "N/A";
		}
		return value;
	}

	
}
