package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import lombok.Getter;

/**
 * A database column type reduced to a {@link SQLTypes} code plus length and scale, e.g.
 * "number(10,2)" is (NUMERIC, 10, 2).
 */
@Getter
public class SQLType implements Serializable {
	private static final long serialVersionUID = -2714906153383710861L;

	/** one of the SQLTypes constants */
	private int type;
	private int length;
	private int scale;

	public SQLType(int type, int length, int scale) {
		this.type = type;
		this.length = length;
		this.scale = scale;
	}

	@Override
	public String toString() {
		// type is 1-based, e.g. (7, 10, 2) gives "NUMBER(10,2)". A code outside 1..18 throws
		// ArrayIndexOutOfBoundsException.
		return SQLTypes.Types[type - 1] + "(" + length + "," + scale + ")";
	}
}
