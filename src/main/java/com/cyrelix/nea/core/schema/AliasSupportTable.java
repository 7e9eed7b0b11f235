/*
 * Extends Table with accessors for an alias table name, one associated column in it and further
 * associated columns as a PairTable.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.util.PairTable;

public interface AliasSupportTable extends Table
{
	public String getAliasTable();
	public String getAssociatedColumnInAliasTable();
	public PairTable getOtherAssociatedColumnsInAliasTable();
}
