package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.Locale;
import lombok.AccessLevel;
import lombok.Getter;

/**
 * A user-defined action on a table (ad_action), shown as a button or menu item in the place its
 * display type names.
 */
@Getter
public class WebAction implements Serializable {
	private static final long serialVersionUID = -2893441736452718309L;

	/**
	 * Where the action is shown; ad_action.DISPLAYTYPE holds the constant's name.
	 */
	public enum DisplayTypeEnum {
		ListButton, ListMenuItem, ObjButton, ObjMenuItem, TabButton, TreeNode;

		/**
		 * @return the constant whose name equals the value ignoring case, null if none
		 */
		public static DisplayTypeEnum parse(String value) {
			// Leading and trailing blanks are ignored. Callers must handle null for an unknown or
			// null value.
			if (value != null) {
				for (DisplayTypeEnum one : values()) {
					if (one.name().equalsIgnoreCase(value.trim()))
						return one;
				}
			}
			return null;
		}
	}

	private int id;
	private int tableId;
	private String name;
	/**
	 * There is no plain getter. The description is only read through getDescription(Locale), which
	 * translates it.
	 */
	@Getter(AccessLevel.NONE)
	private String description;
	private DisplayTypeEnum displayType;

	public WebAction(int id, int tableId, String name, String description, DisplayTypeEnum displayType) {
		this.id = id;
		this.tableId = tableId;
		this.name = name;
		this.description = description;
		this.displayType = displayType;
	}

	public String getDescription(Locale locale) {
		return TableManager.translate(description, locale);
	}
}
