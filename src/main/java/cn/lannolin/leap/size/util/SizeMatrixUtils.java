/*
 * Looks up the column through which an item table refers to its master table, delegating to the
 * TableManager singleton.
 */
package cn.lannolin.leap.size.util;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;

public abstract class SizeMatrixUtils {
	
	/**
	 * 获取细项表关联头表的字段
	 * @param masterTable
	 * @param itemTable
	 * @return
	 */
	public static Column getRefColumn(Table masterTable, Table itemTable) {
		return TableManager.getInstance().getRefColumn(masterTable, itemTable);
	}

}
