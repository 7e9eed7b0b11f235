/*
 * Base for per-column value checks: implementations return normally for a valid string and throw
 * NDSException or RemoteException to reject it.
 */
package com.cyrelix.nea.core.control.check;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ColumnCheck {
	protected Logger logger = LoggerFactory.getLogger(getClass().getName());

	public abstract void isColumnValid(Column col, String objStr) throws NDSException, RemoteException;
}
