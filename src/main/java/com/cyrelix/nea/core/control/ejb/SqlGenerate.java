/*
 * Base for generators that build a Vector of SQL from a table, an event, a field-name map and an
 * action code; the logger is named after each subclass's runtime class.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SqlGenerate {
  protected Logger logger = LoggerFactory.getLogger(getClass().getName());

	public abstract Vector getSqlArray(HashMap fieldNames, DefaultWebEvent ese, Table table, int action) throws NDSException, RemoteException;
}
