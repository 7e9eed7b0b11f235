package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Menu group of tables (ad_tablecategory), inside a subsystem.
 */
public class TableCategory implements Serializable {
	private static final long serialVersionUID = -3330713458604616434L;

	private int id;
	private String name;
	private String description;
	private int order;
	private String pageURL;
	private String iconURL;
	private SubSystem subSystem;
	private List<Table> tables = new ArrayList<>();

	public TableCategory() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription(Locale locale) {
		return TableManager.translate(description, locale);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public SubSystem getSubSystem() {
		return subSystem;
	}

	void setSubSystem(SubSystem subSystem) {
		this.subSystem = subSystem;
	}

	/**
	 * @return tables of this category in menu order
	 */
	public List<Table> getTables() {
		return tables;
	}

	void addTable(Table table) {
		tables.add(table);
	}
}
