/*
 * Serializable manager whose getUpdatedModels returns null for every event it is given.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;

import java.io.Serializable;
import java.util.Collection;

public class ModelUpdateManager implements Serializable
{
	private static final long serialVersionUID = 1161845903887793533L;

	public Collection getUpdatedModels(DefaultWebEvent ese)
	{
		return null;
	}

}
