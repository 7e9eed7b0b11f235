/*
 * Converts one column's submitted request parameters into a typed array with one entry per row, up
 * to the given length, and returns that array wrapped in a Vector. getColumnValue picks the
 * conversion from the column's type code and uses the column default for missing or empty entries.
 * It hands each value to private helpers that validate it through ColumnCheckImpl. In best-effort
 * mode, failures are recorded per row through the inherited addInvalid and setRowInvalid, and
 * processing goes on; otherwise the first failure throws NDSException. String values of a column
 * with an "fk" JSON property are then checked row by row with a count query on the inherited
 * connection.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.check.ColumnCheckImpl;
import com.cyrelix.nea.core.control.ejb.DefaultWebEventHelper;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.NDSEventException;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Vector;

public class DirectColumnObtain extends ColumnObtain {
	
	
	/**
	 * Assumes that a non-null parameter array has at least length entries. The returned Vector
	 * holds exactly one array for type codes 0 to 3 and is empty for any other code.
	 */
	public Vector getColumnValue(DefaultWebEvent event, Table table, Column col, final int length) throws NDSException, RemoteException {
		String colName = col.getName();
		int sqlType = col.getType();
		java.util.Vector vec = new java.util.Vector();
		String[] value = null;
		String errorMessage = "";
		ColumnCheckImpl checkImpl = new ColumnCheckImpl();
		value = event.getParameterValues(colName);
		Locale locale = event.getLocale();
		// The default is already resolved through the event's variables, so it is either null or a
		// String, and the casts below hold.
		Object defaultValue = getDefaultValue(col, event);
		switch (sqlType) {
		case 0:
			value = event.getParameterValues(colName);
			BigDecimal[] bigVal = new BigDecimal[length];
			for (int i = 0; i < length; i++) {
				// Example: parameters {"5", ""} with default "0" give "5" for row 0 and "0" for
				// row 1; with no parameters at all, every row gets "0".
				String valueOne = (value == null)
						? (String) defaultValue
						: Validator.isNull(value[i]) ? (String) defaultValue : value[i];
				isValueNull(valueOne, col, i);
				bigVal[i] = getBigDecimal(i, checkImpl, col, valueOne);
				// In best-effort mode getBigDecimal returns zero on a validation failure. So a
				// null here means Tools.getBigDecimal produced nothing for non-empty text without
				// throwing, and the slot stays null.
				if (Validator.isNotNull(valueOne) && bigVal[i] == null) {
					if (!isBestEffort) {
						throw new NDSException("(" + col.getDescription(locale) + "[" + value[i] + "] 无法转换为数字类型");
					} else {
						addInvalid(i, ColumnObtain.InvalidEnum.CONVERT, col.getDescription(locale) + value[i] + "<必须维护数字> ");
					}
				}
			}
			vec.add(bigVal);
			break;

		case 1:
			value = event.getParameterValues(colName);
			java.sql.Date[] date = new java.sql.Date[length];
			for (int i = 0; i < length; i++) {
				String valueOne = (value == null)
						? (String) defaultValue
						: Validator.isNull(value[i]) ? (String) defaultValue : value[i];
				isValueNull(valueOne, col, i);
				date[i] = getDate(i, checkImpl, col, valueOne);
			}
			vec.add(date);
			break;

		case 2:
			String[] result = new String[length];
			// For display object type 5, the default becomes "N" in two cases. One is a command
			// ending in Create on a column modifiable at 0. The other is a command ending in
			// Modify on a column modifiable at 1. Since && binds tighter than ||, these are the
			// only two cases.
			if(col.getDisplaySetting().getObjectType() == 5) {
				String cmd = (String) event.getParameterValue("command", true);
				if(cmd != null && (((cmd.endsWith("Create") && col.isModifiable(0)) || (cmd.endsWith("Modify")) && col.isModifiable(1)))) {
					defaultValue = "N";
				}
			}
			// Maps each raw entry, given as a stored value or as a description, to the column's
			// canonical value. Rows already marked invalid are skipped unless the configuration
			// flag is true. The configuration is read again on every row.
			if (col.isValueLimited() && value != null) {
				TableManager manager = TableManager.getInstance();
				int colId = col.getId();
				for (int i = 0; i < length; i++) {
					Configurations conf = (Configurations) WebUtils.getServletContextManager().getActor("nea.configs");
					boolean useValidCollectShow = Boolean.parseBoolean(conf.getProperty("object.create.show.collect.row", "false"));
					
					String source = value[i];
					if(isInvalidRow(i) && !useValidCollectShow){
						continue;
					}
					String columnValue = manager.getColumnValueByValueOrDesc(colId, value[i], locale);
					// For requests whose origin is ProcessObject, an entry with no match is
					// treated as empty, so it is neither reported nor rejected.
					if("ProcessObject".equals(event.getParameterValue("$origin")) && Validator.isNull(columnValue) ){
						source = null;
					}
					if (Validator.isNull(columnValue) && Validator.isNotNull(source)) {
						if (!isBestEffort) {
							throw new NDSException("(" + value[i] + ")不在" + col.getDescription(locale) + "字段值规范内拒绝导入");
						} else {
							setRowInvalid(i, "(" + value[i] + ")不在" + col.getDescription(locale) + "字段值规范内拒绝导入");
							addInvalid(i, ColumnObtain.InvalidEnum.LIMITED, col.getDescription(locale) + " \"" + value[i] + "\" ");							
						}
					}
					// An unmatched entry is overwritten with the empty lookup result even after it
					// is reported, so the loop below falls back to the default for that row.
					value[i] = columnValue;
				}
				// Writes the mapped values back to the event, so later readers of this parameter
				// see canonical values instead of the raw input.
				event.setParameter(colName, value);
			}
			for (int i = 0; i < length; i++) {
				String valueOne = (value == null)
						? (String) defaultValue
						: Validator.isNull(value[i]) ? (String) defaultValue : value[i];

				isValueNull(valueOne, col, i);
				result[i] = getString(i, checkImpl, col, valueOne);
				
				if(col.isUpperCase() && result[i] != null) {
					result[i] = result[i].toUpperCase();
				}
				// The length check counts characters and runs only in best-effort mode. It records
				// the problem through addInvalid but does not call setRowInvalid.
				if (Validator.isNotNull(valueOne) && valueOne.length() > col.getLength() && isBestEffort) {
					String error = col.getDescription(locale) + " [" + value[i] + "](当前: " + valueOne.length() + ", 最大: "
							+ col.getLength() + ") ";
					addInvalid(i, ColumnObtain.InvalidEnum.STRLENGTH, error);
				}
			}
			// The reference check sees the values after upper-casing and default substitution.
			checkFKValidity(event, col, result);
			vec.add(result);
			break;
		case 3:
			value = event.getParameterValues(colName);
			BigDecimal[] dateNumbers = new BigDecimal[length];
			for (int i = 0; i < length; i++) {
				String valueOne = (value == null)
						? (String) defaultValue
						: Validator.isNull(value[i]) ? (String) defaultValue : value[i];
				isValueNull(valueOne, col, i);
				dateNumbers[i] = getDateNumber(i, checkImpl, col, valueOne);
			}
			vec.add(dateNumbers);
			break;
		default:
			logger.error("Unexpected column type:" + sqlType + " when handling column:" + col);
			break;
		}
		return vec;
	}
	
	/**
	 * Reads the column named in the "fk" JSON property. If that column has neither a reference
	 * table nor an object table, each value is counted in the column's own table. Otherwise it is
	 * matched against the alternate key, or the second alternate key when one exists, of the
	 * referenced table. The active-row filter, table filter, client filter and column filter are
	 * applied where they are set.
	 */
	private void checkFKValidity(DefaultWebEvent event, Column directCol,String[] objectStr) throws NDSException, RemoteException{
		String fk = (String) directCol.getJSONProp("fk");
		if(Validator.isNull(fk)){
			return;
		}
		String fkColumn = fk;
		Column col = TableManager.getInstance().getColumn(fkColumn);
		if(col == null){
			throw new NDSException("FK column" + fkColumn + " not found, on fk props of column " + directCol);
		}
		DefaultWebEventHelper helper = new DefaultWebEventHelper();
		Locale locale = event.getLocale();
		User user = helper.getOperator(event);
		TableManager tableManager = helper.getTableManager();
		QueryEngine engine = QueryEngine.getInstance();
		
		Table refTable = col.getReferenceTable();
		if(refTable == null){
			refTable = col.getObjectTable();
		}
		StringBuilder sqlStr = null;
		Column ak2Column = null;
		if(refTable == null){
			sqlStr = new StringBuilder("SELECT /*+USE_CONCAT*/COUNT(*) FROM " + col.getTable().getRealTableName() + " where " + col.getName() + "=?" );
		}else{
			boolean hasReadPermission = "root".equals(user.getName()) || (SecurityUtils.getPermission(refTable.getSecurityDirectory(), user.getId().intValue()) & 1) == 1;
			String refTableName = refTable.getName();
			String tableColumnName = col.getTableColumnName();
			if(tableColumnName == null || "".equals(tableColumnName) ){
				tableColumnName = col.getReferenceColumnName();
			}
			Column akColumn = refTable.getAlternateKey();
			ak2Column = refTable.getAlternateKey2();
			String akNo = akColumn.getName();
			Expression filter = null;
			int tableId = tableManager.getTable(refTableName).getId();
			String filterSql =  null;
			// The rownum<2 condition, an Oracle row limit, caps the count at 0 or 1. The key
			// comparisons sit in parentheses so that the optional OR stays inside the AND chain.
			sqlStr = new StringBuilder("SELECT /*+USE_CONCAT*/COUNT(*) FROM " + refTable.getRealTableName() + " " + refTable.getName() 
					+ " WHERE rownum<2 and "		
					+ ( refTable.isAcitveFilterEnabled() ? "ISACTIVE='Y' AND (" : "(" )
					+ akNo + " = ?");
			if(ak2Column != null){
				sqlStr.append(" OR ").append( ak2Column.getName() ).append("=?");
			}
			sqlStr.append(")");	
			if(refTable.getFilter() != null)
				sqlStr.append(" AND " + refTable.getFilter());
		
            if (refTable.isAdClientIsolated()) {
            	int adClientId = helper.getAdClientId(event.getQuerySession(), true);
                sqlStr.append(" and AD_CLIENT_ID=" + adClientId);
            }
			
			if(col.getFilter() != null && !col.isFilteredByWildcard()) {
				sqlStr.append(" AND (" + col.getFilter() + ")");
			}
		}
		
		PreparedStatement pstmt = null;
		ResultSet result = null;
		int length = objectStr.length;
		try{
			// Session variables in the assembled SQL are substituted first. Only the row value is
			// bound as a parameter.
			String objSQL = QueryUtils.replaceVariables(sqlStr.toString(), event.getQuerySession());
			logger.debug("object obtain sql= " + objSQL);
			pstmt = conn.prepareStatement(objSQL);
			// One prepared statement serves every row. Each result set is closed in the inner
			// finally before the next row runs.
			for (int i = 0; i < length; i++) {
				// empty values of nullable columns need no reference check
				if(isInvalidRow(i)){
					continue;
				}else{
					if(directCol.isNullable()&& ( objectStr[i]==null || objectStr[i].trim().equals("")) ){
						continue;
					}
				}
				try{
					pstmt.setString(1, objectStr[i]);
					// With a second alternate key there are two placeholders, and both receive the
					// same value.
					if(ak2Column != null){
						pstmt.setString(2, objectStr[i]);
					}
					result = pstmt.executeQuery();
					int cnt = 0;
					if (result.next()) {
						cnt = Tools.getInt(result.getBigDecimal(1), 0);
					}
					if(cnt == 0){
						if(!isBestEffort){
							throw new NDSException("(" + objectStr[i] + ")不是"+col.getDescription(java.util.Locale.CHINA)+"字段的合法数据");
						}else{
							setRowInvalid(i, "(" + objectStr[i] + ")不是"+col.getDescription(java.util.Locale.CHINA)+"字段的合法数据");
							addInvalid(i, ColumnObtain.InvalidEnum.LIMITED, col.getDescription(java.util.Locale.CHINA));							
						}
					}
				}catch(Exception e){
					if(!isBestEffort){
						if(e instanceof NDSException){
							throw (NDSException)e;
						}
                        logger.debug("error found",e);
						throw new NDSEventException(e.getMessage(), e);
					}else{
						setRowInvalid(i, "(" + objectStr[i] + ")不是"+col.getDescription(java.util.Locale.CHINA)+"字段的合法数据");
						addInvalid(i, ColumnObtain.InvalidEnum.LIMITED, col.getDescription(java.util.Locale.CHINA));
					}
				}finally{
					if(result != null){
						try{
							result.close();	
						}catch(Exception e){}
					}
				}
			}
		}catch(Exception ex){
			// Keeps NDSException as it is and wraps any other exception in NDSEventException. The
			// statement is still closed by the finally block.
			if(ex instanceof NDSException){
				throw (NDSException)ex;
			}
			throw new NDSEventException(ex.getMessage(), ex);
		}
		finally 
		{ 
			if (pstmt != null) 
			{
				try
				{
					pstmt.close(); 
				}catch(Exception e){}
			}
		}
	}
	


	/**
	 * Returns null when the column has no default. Otherwise it returns the default with event
	 * variables substituted, which can throw QueryException.
	 */
	private String getDefaultValue(Column col, DefaultWebEvent event) throws QueryException {
		String s = col.getDefaultValue();
		if (s == null) {
			return null;
		}
		s = event.getStringWithNoVariables(s);
		return s;
	}
	
	/**
	 * Passes valueOne through unchanged. A validation failure either throws, or in best-effort
	 * mode flags the row and still returns the original text.
	 */
	private String getString(int row, ColumnCheckImpl checkImpl, Column col, String valueOne) throws NDSException, RemoteException {
		try {
			checkImpl.isColumnValid(col, valueOne);
			return valueOne;
		} catch (NDSException e) {
			if (isBestEffort) {
				setRowInvalid(row, col.getDescription(Locale.CHINA) + "错误：" + e.getMessage());
				addInvalid(row, ColumnObtain.InvalidEnum.CONVERT, col.getDescription(Locale.CHINA) + "<必须维护文本>");							
				return valueOne;
			} else {
				throw e;
			}
		}
	}      	
	

	/**
	 * Validates the text, then parses it into a numeric date, letting empty input through when the
	 * column is nullable. In best-effort mode a failure flags the row and returns zero.
	 */
	private BigDecimal getDateNumber(int row, ColumnCheckImpl checkImpl, Column col, String valueOne) throws NDSException, RemoteException {
		try {
			checkImpl.isColumnValid(col, valueOne);
			return QueryUtils.paseInputDateNumber(valueOne, col.isNullable());
		} catch (NDSException e) {
			if (isBestEffort) {
				setRowInvalid(row, col.getDescription(Locale.CHINA) + "错误：" + e.getMessage());
				addInvalid(row, ColumnObtain.InvalidEnum.DATECONVERT, col.getDescription(Locale.CHINA) + "单元格格式错误，请使用日期类型");							
				return new BigDecimal(0);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Validates the text, then converts it, requiring a value when the column is not nullable. In
	 * best-effort mode a failure flags the row and returns zero rather than null.
	 */
	private BigDecimal getBigDecimal(int row, ColumnCheckImpl checkImpl, Column col, String valueOne) throws NDSException, RemoteException {
		try {
			checkImpl.isColumnValid(col, valueOne);
			return Tools.getBigDecimal(valueOne, !col.isNullable());
		} catch (NDSException e) {
			if (isBestEffort) {
				setRowInvalid(row, col.getDescription(Locale.CHINA) + "错误：" + e.getMessage());
				addInvalid(row, ColumnObtain.InvalidEnum.CONVERT, col.getDescription(Locale.CHINA) + "<必须维护数字>");							
				return new BigDecimal(0);
			} else {
				throw e;
			}
		}
	}

	/**
	 * In best-effort mode a failed parse flags the row and returns today's date, so the array slot
	 * is non-null while the row is marked invalid.
	 */
	private java.sql.Date getDate(int row, ColumnCheckImpl checkImpl, Column col, String valueOne) throws NDSException, RemoteException {
		try {
			checkImpl.isColumnValid(col, valueOne);
			return QueryUtils.parseInputDate(valueOne, col);
		} catch (NDSException e) {
			if (isBestEffort) {
				setRowInvalid(row, col.getDescription(Locale.CHINA) + "错误：" + e.getMessage());
				addInvalid(row, ColumnObtain.InvalidEnum.DATECONVERT, col.getDescription(Locale.CHINA) + "单元格格式错误，请使用日期类型");							
				return new java.sql.Date(System.currentTimeMillis());
			} else {
				throw e;
			}
		}
	}
	
}
