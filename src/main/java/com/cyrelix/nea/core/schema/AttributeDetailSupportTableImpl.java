/*
 * A TableImpl variant whose supportAttributeDetail override always returns true.
 */
package com.cyrelix.nea.core.schema;

public class AttributeDetailSupportTableImpl extends TableImpl
{
	private static final long serialVersionUID = -8765263136968149887L;
	@Override
    public boolean supportAttributeDetail()
    {
        return true;
    }
    
}
