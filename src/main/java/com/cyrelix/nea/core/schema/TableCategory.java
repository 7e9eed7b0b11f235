/*
 * Holds one menu group of tables, linked to its subsystem and filled with tables in the order
 * addTable is called. Class-level Lombok setters cover the plain fields, but the subsystem link
 * and the table list change only through package-private methods, and the description is read only
 * translated.
 */
package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Menu group of tables (ad_tablecategory), inside a subsystem.
 */
@Setter
public class TableCategory implements Serializable {
	private static final long serialVersionUID = -3330713458604616434L;

	@Getter
	private int id;
	@Getter
	private String name;
	private String description;
	private int order;
	private String pageURL;
	private String iconURL;
	@Getter
	private SubSystem subSystem;
	/** tables of this category in menu order */
	@Getter @Setter(AccessLevel.NONE)
	private List<Table> tables = new ArrayList<>();

	public TableCategory() {
	}

	public String getDescription(Locale locale) {
		return TableManager.translate(description, locale);
	}

	void setSubSystem(SubSystem subSystem) {
		this.subSystem = subSystem;
	}

	void addTable(Table table) {
		tables.add(table);
	}
}
