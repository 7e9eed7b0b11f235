/*
 * no-op base for column alerters that returns null from every lookup, except the QueryResult form
 * of getRowCssClass, which reads the cell and delegates to the value form, so subclasses can
 * override just that one.
 */
package com.cyrelix.nea.core.web.alert;

import com.cyrelix.nea.core.query.QueryResult;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Legend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * column alerter without anything useful <br>
 * <br>
 */
public class ColumnAlerterSupport implements ColumnAlerter {

    /**
     * built from getClass(), so the logger is named after the runtime subclass.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Override
    public Legend getLegend(Column column) {
    	return null;
    }

    @Override
    public String getRowCssClass(QueryResult rs, int column, Column col) {
    	Object value = rs.getObject(column);
    	return getRowCssClass(value, col);        
    }

    public void clear() {
    }

	@Override
	public String getRowCssClass(Object value, Column col) {
		return null;		
	}

	@Override
	public String getRowImageSrc(QueryResult rs, int column, Column col) {
		return null;
	}

}
