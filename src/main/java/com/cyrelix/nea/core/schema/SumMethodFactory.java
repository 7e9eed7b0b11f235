/*
 * Lazily created factory that returns a new Sum for the name "sum" in any case and throws Error
 * for any other name.
 */
package com.cyrelix.nea.core.schema;

public class SumMethodFactory
{
	private static SumMethodFactory instance = null;
	private SumMethodFactory()
	{
	}

	public SumMethod createSumMethod(String name)
	{
		if(!"sum".equalsIgnoreCase(name))
				throw new Error("Internal Error:" + name + " is not supported.");
		return new Sum();
	}

	public static SumMethodFactory getInstance()
	{
		if(instance == null)
			instance = new SumMethodFactory();
		return instance;
	}
}
