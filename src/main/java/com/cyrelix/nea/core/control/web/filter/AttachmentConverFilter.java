/*
 * Guards attachment requests by checking the current user's read rights on the record the request
 * URI points at, and only then passes the request down the filter chain. doFilter takes the table,
 * column and optional record ids from the URI, then decides which check applies. If the record
 * exists it needs object read permission, or else the wider rules in hasExtendReadPermission. If
 * the record is not found, read permission on the table's security directory is needed instead. A
 * column whose JSON props set skip_permission_check skips every check.
 */
package com.cyrelix.nea.core.control.web.filter;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryResult;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.io.IOException;
import java.sql.Clob;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentConverFilter implements Filter{
	private static Logger logger = LoggerFactory.getLogger(AttachmentConverFilter.class);

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterchain) throws IOException, ServletException{
		HttpServletRequest     request  = (HttpServletRequest) req;
		HttpServletResponse     response  = (HttpServletResponse) resp;
		//获取登录用户
		UserWebImpl userWeb = null;

		userWeb = (UserWebImpl) WebUtils.getSessionContextManager(request.getSession(true)).getActor("nea.web.authorization");

		TableManager tableManager = TableManager.getInstance();

		// Example: "/a/b/12/c/34/id/56" splits to ["", "a", "b", "12", "c", "34", "id", "56"],
		// giving table 12, column 34 and record 56. This parsing runs outside the try block, so a
		// short or non-numeric path throws out of the filter instead of writing the denial
		// message.
		String[] uriParam = request.getRequestURI().split("/");
		int tableId = Integer.parseInt(uriParam[3]);
		int columnId = Integer.parseInt(uriParam[5]);
		// Without an "id" segment at index 6 the record id is -1, which objectExists then queries
		// like any other id.
		int objectId = uriParam.length > 7 && "id".equals(uriParam[6]) ? Integer.parseInt(uriParam[7]) : -1;

		Table table = tableManager.getTable(tableId);
		Column col = tableManager.getColumn(columnId);

		try {
			if (shouldCheckColumnPermission(col)){
				boolean isObjectExists  = objectExists(table, objectId, userWeb);
				if (isObjectExists){
					// 1 = 读权限
					if(!userWeb.hasObjectPermission(table.getName(), objectId, 1)){
						if(!hasExtendReadPermission(table, objectId, userWeb)){
							throw new NDSException("@no-permission@");
						} 
					}
				} else {					
					//未保存时,需要检查目录安全性
					if((userWeb.getPermission(table.getSecurityDirectory()) & 1) != 1) {
						throw new NDSException("@no-permission@");
					} 
				}
				
			}

			filterchain.doFilter(req, resp);
		} catch (Exception e) {
			logger.debug(e.getMessage());
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write("没有权限!");
		}

	}

	public void init(FilterConfig filterConfig) throws ServletException {}

	/**
	 * Returns false only when the column has JSON props and skip_permission_check is true; missing
	 * props mean the check runs.
	 */
	private boolean shouldCheckColumnPermission(Column col) throws Exception{
		if (col.getJSONProps() != null && col.getJSONProps().optBoolean("skip_permission_check", false)){
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 判断某条数据是否存在
	 *
	 * @param table
	 * @param objectId
	 * @param userWeb
	 * @return
	 */
	protected boolean objectExists(Table table, int objectId, UserWebImpl userWeb) throws Exception {
		// Builds a query on the table in the user's session that selects the primary key where it
		// equals objectId; any matching row counts as existing.
		QueryRequestImpl query = QueryEngine.getInstance().createRequest(userWeb.getSession());
		query.setMainTable(table.getId());
		query.addSelection(table.getPrimaryKey().getId());

		Expression expr = new Expression();
		expr.setColumnLink(table.getName() + "." + table.getPrimaryKey().getName());
		expr.setCondition("=" + objectId);
		expr.setDescription("(" + table + ".ID=" + objectId + ")");
		query.addParam(expr);

		QueryResult result = QueryEngine.getInstance().doQuery(query);
		logger.debug(query.toSQL());

		return (result.getTotalRowCount() > 0);
	}

	protected boolean hasExtendReadPermission(Table table, int objectId,UserWebImpl userWeb) throws Exception{

		QueryEngine engine = QueryEngine.getInstance();

		// The rules run in order: first the user_read_column, then workflow participation. Any
		// case the first rule does not settle falls through to the workflow check.
		String col = (String) table.getJSONProp("user_read_column");

		//先判断是否能根据user_read_column这个属性配置来判断浏览权限
		if (Validator.isNotNull(col)) {
			Column column = table.getColumn(col);
			if (column != null) {
				// The column references USERS, so it holds a single user id; access is granted
				// when the stored id equals the current user's id.
				if ((column.getReferenceTable() != null) && column.getReferenceTable().getName().equals("USERS")) {
					//外键引用表
					int userId = QueryEngine.getInstance().doQueryInt("select " + column.getName() + " from " + table.getName() + " "
							+ table.getRealTableName() + " where id=?" , new Object[] { objectId });
					if (userId == userWeb.getUserId()) {
						return true;
					}
				} else {
					Properties props = column.getProperties();
					// Object type 12 with property table=USERS means the column holds filter text
					// over USERS, read from a Clob or a String.
					if ((props != null) && (column.getDisplaySetting().getObjectType() == 12)) {
						String tbName = props.getProperty("table");
						if ("USERS".equalsIgnoreCase(tbName)) {
							//包含用户类型的字段
							Table userTable = TableManager.getInstance().getTable("users");
							Object obj = engine.doQueryOne("select " + column.getName() + " from " + table.getName() + " "
									+ table.getRealTableName() + " where id=?" , new Object[] { objectId });
							// A null stored value grants access without evaluating any filter.
							if (obj != null) {
								String value = null;
								if (obj instanceof Clob){
									value =((Clob)obj).getSubString(1,(int)((Clob)obj).length());
								}else if (obj instanceof String){
									value = (String)obj;
								}else {
									// Other value types throw here, and doFilter turns that into
									// the denial message.
									throw new NDSException("Unsupported value for user read checking:" + table + "." + column + " of record id=" + objectId);
								}

								QueryRequestImpl query = engine.createRequest(userWeb.getSession());
								query.setMainTable(userTable.getId());
								query.addSelection(userTable.getPrimaryKey().getId());

								// The stored filter is ANDed with "id = current user", so a count
								// of exactly 1 means the current user matches the record's filter.
								Expression expr = new Expression(new ColumnLink(new int[] { userTable.getPrimaryKey().getId() }), "=" + userWeb.getUserId(), null);
								com.cyrelix.nea.core.schema.Filter filterObj = com.cyrelix.nea.core.schema.Filter.parse(value);
								expr = expr.combine(filterObj.getExprObject(), Expression.SQL_AND);
								query.addParam(expr);
								Object[] params  = null;
								int cnt = engine.doQueryInt(query.toCountSQL(),params);
								return cnt==1;
							}else{
								return true;
							}
						}
					}
				}
			}
		}

		// The workflow check applies only when au_process has rows for this table; access then
		// requires a phase-instance user row linking this user to this table and record.
		int cnt = engine.doQueryInt("select count(*) from au_process where ad_table_id=? " , new Object[] { table.getId() });
		if (cnt > 0) {
			cnt = engine.doQueryInt("select count(*) from au_pi_user u, au_phaseinstance pi where u.ad_user_id=? "
					+ "and pi.ad_table_id=? and pi.record_id=? and u.au_pi_id=pi.id and rownum<2" , new Object[] { userWeb.getUserId(), table.getId(), objectId });
			if (cnt > 0) {
				return true;
			}
		}
		return false;
	}
}
