package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import lombok.Getter;

/**
 * A table that refers to another one (ad_refbytable): the referring table, its referring column
 * and the kind of association.
 */
@Getter
public class RefByTable implements Serializable {
	private static final long serialVersionUID = -1948320731592468734L;

	/** one main record has many records in the referring table */
	public static final int ONE_TO_MANY = 1;
	/** one main record has one record in the referring table, shown as a component */
	public static final int ONE_TO_ONE = 2;

	private int id;
	/** id of the referring table */
	private int tableId;
	/** id of the column in the referring table that points to the main table */
	private int refByColumnId;
	/**
	 * Meant to be ONE_TO_MANY or ONE_TO_ONE; the constructor does not check it.
	 */
	private int associationType;
	private String description;

	/**
	 * All fields are set only here; there are no setters.
	 */
	public RefByTable(int id, int tableId, int refByColumnId, int associationType, String description) {
		this.id = id;
		this.tableId = tableId;
		this.refByColumnId = refByColumnId;
		this.associationType = associationType;
		this.description = description;
	}
}
