/*
 * Adds list elements numerically; a null list gives 0.
 */
package com.cyrelix.nea.core.schema;

import java.util.ArrayList;

public class Sum implements SumMethod
{
	private static final long serialVersionUID = 811496222227036870L;

	public Sum()
	{
	}

	public double calculate(ArrayList data)
	{
		double d = 0.0D;
		if(data == null)
			return d;
		for(int i = 0; i < data.size(); i++)
		{
			double v;
			try
			{
				// Parses each element's string form; failures add 0, so ["1.5","x",2] gives 3.5.
				v = new Double(data.get(i)+"").doubleValue();
			}
			catch(Exception e)
			{
				v = 0.0D;
			}
			d += v;
		}

		return d;
	}
}
