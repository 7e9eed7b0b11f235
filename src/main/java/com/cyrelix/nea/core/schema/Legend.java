package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a column alerter's styles mean: one item per style with its description.
 */
public class Legend implements Serializable {
	private static final long serialVersionUID = -6150962006419786213L;

	/**
	 * Items keep the order in which they were added; duplicates are allowed.
	 */
	private final List<Item> items = new ArrayList<>();

	public static class Item implements Serializable {
		private static final long serialVersionUID = 7521397462733924468L;
		private final String description;
		private final String style;

		public Item(String description, String style) {
			this.description = description;
			this.style = style;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * @return css class of the item
		 */
		public String getStyle() {
			return style;
		}
	}

	public void addItem(String description, String style) {
		items.add(new Item(description, style));
	}

	/**
	 * Returns the list itself, so changes made by callers show in the legend.
	 */
	public List<Item> getItems() {
		return items;
	}
}
