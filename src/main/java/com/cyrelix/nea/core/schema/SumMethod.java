/*
 * Strategy that reduces a list of values to one double.
 */
package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.ArrayList;

public interface SumMethod extends Serializable
{
	public abstract double calculate(ArrayList data);
}
