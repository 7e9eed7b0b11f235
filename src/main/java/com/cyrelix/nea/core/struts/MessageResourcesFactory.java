package com.cyrelix.nea.core.struts;

import java.io.Serializable;

/**
 * Creates the {@link MessageResources} of the portal: translations kept in the database
 * ({@link DatabaseMessageResources}).
 */
public class MessageResourcesFactory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether the resources created give null for an unknown key
	 */
	protected boolean returnNull = true;

	public boolean getReturnNull() {
		return returnNull;
	}

	public void setReturnNull(boolean returnNull) {
		this.returnNull = returnNull;
	}

	/**
	 * returnNull is read when the resources are created. A later setReturnNull does not change
	 * resources already created.
	 */
	public MessageResources createResources(String config) {
		return new DatabaseMessageResources(this, config, returnNull);
	}
}
