package com.cyrelix.nea.core.web.alert;

import com.cyrelix.nea.core.query.QueryResult;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Legend;

/**
 * a column alerter defines the HTML display of the data on the UI<br>
 * not specific to any particular columnnumber, record or group<br>
 * not specific to any particular table<br>
 * <br>
 * a column alerter can provide either<br>
 * background color (css class)<br>
 * text color (css class)<br>
 * font (css class)<br>
 * or image (icon name or full path)<br>
 * <br>
 * legend is a string describing what the alerter means<br>
 * 
 */
public interface ColumnAlerter {

    /**
     * legend for a column<br>
     * any implementation ignores column and returns a full legend
     *
     * @param c column
     * @return : legend or null if one is not available
     */
    Legend getLegend(Column c);

    /**
     * The column index is the position read from rs; col carries the schema definition, and the
     * two are passed separately.
     */
    String getRowCssClass(QueryResult rs, int column, Column col);

    /**
     * Returns an icon name or full image path, or null when the value needs no image.
     */
    String getRowImageSrc(QueryResult rs, int column, Column col);
    
    /**
     * Same styling decision made from a value already read, so callers without a QueryResult get
     * the same css class.
     */
    String getRowCssClass(Object value, Column col);

}
