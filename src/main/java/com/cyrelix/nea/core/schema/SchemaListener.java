package com.cyrelix.nea.core.schema;

/**
 * Use to listen schema change event.
 *
 */
public interface SchemaListener {
			
	/**
	 * Notify schema changed.
	 */	
	public void schemaChanged();
}
