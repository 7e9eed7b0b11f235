/*
 * Checks the table and column definitions that TableManager holds, through its singleton, using
 * USERS and GROUPUSER as samples. Lower-case names, a TABLE.COLUMN string and a numeric id all
 * resolve. Lookup by id gives the same Table instance as lookup by name.
 */
package com.cyrelix.nea.core.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrelix.AppTestSupport;

import org.junit.jupiter.api.Test;

/**
 * The table definitions the program loads at its start from AD_TABLE / AD_COLUMN / AD_LIMITVALUE.
 */
class TableManagerTest extends AppTestSupport {

	@Test
	void usersTableAndItsColumnsLoadFromTheMetadata() {
		TableManager manager = TableManager.getInstance();
		Table users = manager.getTable("users");
		// assertSame instead of assertEquals: the id and name lookups must return one instance.
		assertSame(users, manager.getTable(1));
		assertEquals("USERS", users.getRealTableName());
		assertEquals("ID", users.getPrimaryKey().getName());
		assertEquals("NAME", users.getAlternateKey().getName());
		// 25 is the USERS column count in the test metadata, so adding a column there changes this
		// number.
		assertEquals(25, users.getAllColumns().size());

		Column name = manager.getColumn("users", "name");
		assertSame(users, name.getTable());
		assertEquals(ColumnType.STRING.getValue(), name.getType());
		assertEquals(80, name.getLength());
		assertFalse(name.isNullable());
		assertEquals(ColumnType.NUMBER.getValue(), manager.getColumn("USERS.SGRADE").getType());
		assertEquals(ColumnType.DATE.getValue(), manager.getColumn("users", "creationdate").getType());
	}

	@Test
	void referenceAndLimitValueColumnsResolve() {
		TableManager manager = TableManager.getInstance();
		Column owner = manager.getColumn("users", "ownerid");
		// OWNERID refers back to USERS itself, and the reference resolves to that same Table
		// object.
		assertSame(manager.getTable("users"), owner.getReferenceTable());
		Column userId = manager.getColumn("groupuser", "userid");
		assertEquals("USERS", userId.getReferenceTable().getName());
		assertNull(manager.getColumn("users", "name").getReferenceTable());

		Column active = manager.getColumn("users", "isactive");
		assertTrue(active.isValueLimited());
		assertEquals("Y", active.getDefaultValue());
		// The description of Y comes from the column's limit values in the default system locale.
		// The expected text is the one stored for that locale.
		assertEquals("是", manager.getColumnValueDescription(active.getId(), "Y", TableManager.getDefaultSysLocale()));
	}
}
