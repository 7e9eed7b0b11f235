package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.schema.Table;

import java.sql.Connection;

/**
 * <p>
 * Provides the list of columns and their values for a table row
 * </p>
 */

public interface ColumnValue extends java.io.Serializable
{

    /**
     * <p>
     * Returns the column hashmap.
     * </p>
     * 
     * @param e
     *            a DefaultWebEvent value
     * @param tbl
     *            a com.cyrelix.nea.core.schema.Table value
     * @param types
     *            a java.util.ArrayList value
     * @param rowNum
     *            an int value
     * @param conn
     *            a java.sql.Connection value
     * @return a java.util.HashMap value
     * @exception com.cyrelix.nea.util.NDSException
     *                if an error occurs
     * @exception java.rmi.RemoteException
     *                if an error occurs
     */
    public abstract java.util.HashMap getColumnHashMap(DefaultWebEvent e, Table tbl, java.util.ArrayList types,
            int rowNum, Connection conn) throws com.cyrelix.nea.util.NDSException, java.rmi.RemoteException;

    /**
     * <p>
     * Sets the action type.
     * </p>
     * 
     * @param type
     *            a java.lang.String value
     */
    public abstract void setActionType(java.lang.String type);

    /**
     * <p>
     * Returns the action type.
     * </p>
     * 
     * @return a java.lang.String value
     */
    public abstract java.lang.String getActionType();
}
