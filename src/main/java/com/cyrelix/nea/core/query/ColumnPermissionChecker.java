package com.cyrelix.nea.core.query;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.TableManager;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ColumnPermissionChecker implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static ColumnPermissionChecker GUEST_CHECKER = new ColumnPermissionChecker(-1);

	private static final String SQL_COLUMN_PERM = "select max(p.permission) from ad_column_perm p, groupuser gu where p.ad_column_id=? and p.group_id=gu.groupid and gu.userid=?";
	
	private final static int PERMSSION_NONE = 0;
	private final static int PERMSSION_READ = 1;
	private final static int PERMSSION_WRITE = 3;
	
	// -1 indicates the guest
	private int userId;
	private HashMap<Integer,Integer> columnPerms;
	
	public ColumnPermissionChecker(@JsonProperty("userId") int userId) {
		this.userId = userId;
		columnPerms = new HashMap<Integer,Integer>();
	}
	
	public void removeNotReadableColumns(List columns) throws QueryException {
		if (columns == null || columns.size() == 0) return;
		for (int i=columns.size()-1;i>=0;i--) {
			Object o = columns.get(i);
			if (o instanceof Column) {
				if (((Column)o).isSecuredByUserGroup()) { 
					if (!hasReadPermission(((Column)o).getId())) {
						columns.remove(i);
					}
				}
			} else if (o instanceof ColumnLink) {
				if (!hasReadPermission((ColumnLink)o)) {
					columns.remove(i);
				}
			} else if (o instanceof Integer) {
				Column col = TableManager.getInstance().getColumn((Integer) o);
				if (col.isSecuredByUserGroup()) { 
					if (!hasReadPermission(col.getId())) {
						columns.remove(i);
					}
				}
			}
		}
	}

	public void removeNotWritableColumns(List columns) throws QueryException {
		if (columns == null || columns.size() == 0) return;
		for (int i=columns.size()-1;i>=0;i--) {
			Object o = columns.get(i);
			if (o instanceof Column) {
				if (((Column)o).isSecuredByUserGroup()) { // only columns secured by user group need a permission check
					if (!hasWritePermission(((Column)o).getId())) {
						columns.remove(i);
					}
				}
			} else if (o instanceof ColumnLink) {
				if (!hasWritePermission((ColumnLink)o)) {
					columns.remove(i);
				}
			} else if (o instanceof Integer) {
				Column col = TableManager.getInstance().getColumn((Integer) o);
				if (col.isSecuredByUserGroup()) { // only columns secured by user group need a permission check
					if (!hasWritePermission(col.getId())) {
						columns.remove(i);
					}
				}
			}
		}
	}
	
	private int getColumnPermission(int columnId) throws QueryException {
		Integer perm = columnPerms.get(columnId);
		if (perm == null) {
			// get permission from database first.
			perm = QueryEngine.getInstance().doQueryInt(SQL_COLUMN_PERM, new Object[] {columnId,userId});
			if (perm < 0) perm = PERMSSION_NONE; 
			columnPerms.put(columnId, perm);
		}
		return perm;
	}
	
	public boolean hasReadPermission(ColumnLink column) throws QueryException {
		List cols = java.util.Arrays.asList(column.getColumns());
		for (Iterator iter = cols.iterator(); iter.hasNext();) {
			Column col = (Column) iter.next();
			if (col.isSecuredByUserGroup()) {
				if (!hasReadPermission(col.getId())) return false;
			}
		}
		return true;
	}
	
	public boolean hasWritePermission(ColumnLink column) throws QueryException {
		List cols = java.util.Arrays.asList(column.getColumns());
		for (Iterator iter = cols.iterator(); iter.hasNext();) {
			Column col = (Column) iter.next();
			if (col.isSecuredByUserGroup()) {
				if (!hasWritePermission(col.getId())) return false;
			}
		}
		return true;
	}
	
	public boolean hasReadPermission(int columnId) throws QueryException {
		return getColumnPermission(columnId) >= PERMSSION_READ;
	}
	
	public boolean hasWritePermission(int columnId) throws QueryException {
		return getColumnPermission(columnId) >= PERMSSION_WRITE;
	}
}
