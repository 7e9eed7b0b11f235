/*
 * Holds one menu subsystem and its table categories, which are appended in call order through the
 * package-private addTableCategory. The description is read only through getDescription(Locale),
 * which passes @key@ tokens to TableManager.translate.
 */
package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import lombok.AccessLevel;
import lombok.Getter;

/**
 * Top level of the menu (ad_subsystem), holding table categories in order.
 */
@Getter
public class SubSystem implements Serializable {
	private static final long serialVersionUID = 5386430150373542183L;

	private int id;
	private String name;
	/**
	 * No Lombok getter is generated, so callers cannot read the raw untranslated text.
	 */
	@Getter(AccessLevel.NONE)
	private String description;
	private List<TableCategory> tableCategories = new ArrayList<>();

	public SubSystem(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getDescription(Locale locale) {
		return TableManager.translate(description, locale);
	}

	void addTableCategory(TableCategory category) {
		tableCategories.add(category);
	}
}
