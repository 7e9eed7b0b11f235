/*
 * Holds a fixed list of SQL keywords, each padded with a leading and trailing space, shared
 * through a static getter.
 */
package com.cyrelix.nea.core.control.web.filter.util;

import java.util.ArrayList;
import java.util.List;

public class SqlKeysCache {
	
	private static List<String> sqlKeysList =new ArrayList<String>(7){{

		add(" insert ");

		add(" update ");

		add(" delete ");

		add(" case ");

		add(" when ");

		add(" then ");

		add(" else ");

		add(" drop ");

		add(" truncate ");

	}};

	
	public static List<String> getSqlKeysList(){
		return sqlKeysList;
	}

}
