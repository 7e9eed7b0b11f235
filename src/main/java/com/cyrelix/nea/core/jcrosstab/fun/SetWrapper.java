package com.cyrelix.nea.core.jcrosstab.fun;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The values of one crosstab cell that a Fun calculates over
 */
public class SetWrapper {
	/**
	 * the non-null values
	 */
	public Collection v = new ArrayList();
	/**
	 * how many values were null
	 */
	public int nullCount = 0;
	/**
	 * how many values could not be read
	 */
	public int errorCount = 0;

	public SetWrapper() {
	}
}
