/*
 * Declares one method that writes color styling for a cell style to a Formatter.
 */
package com.cyrelix.nea.core.excel.xls2html;

import java.util.Formatter;

import org.apache.poi.ss.usermodel.CellStyle;

public interface HtmlHelper {

    void colorStyles(CellStyle style, Formatter out);

}
