package com.cyrelix.nea.core.excel;

import com.cyrelix.nea.core.control.event.EventContext;
import com.cyrelix.nea.core.schema.Column;

import java.io.InputStream;
import java.util.Properties;
import lombok.Setter;

/**
 * Base of the excel imports into a table: holds the target table, the import parameters and the
 * uploaded file. Subclasses turn the sheet into an import event.
 */
public class ImportExcel {
	/**
	 * id of the table to import into
	 */
	@Setter
	protected int tableId;
	protected EventContext context;
	/**
	 * import parameters (file_format: "xls" for an excel file, ...), copied into the import event
	 */
	@Setter
	protected Properties params = new Properties();
	/**
	 * name of the uploaded file; its extension tells xls from xlsx
	 */
	protected String srcFile;
	protected InputStream excelStream;

	public ImportExcel(EventContext context) {
		this.context = context;
	}

	/**
	 * @param srcFile name of the uploaded file
	 * @param in      content of that file
	 */
	public void setSource(String srcFile, InputStream in) {
		this.srcFile = srcFile;
		this.excelStream = in;
	}

	/**
	 * The event parameter name of the column: the column name, and for a foreign key the column name
	 * plus "__" plus the alternate key of the referenced table (the value is then that AK).
	 */
	public String getColumnName(Column col) {
		// The referenced table must have an alternate key. For example, a column X_ID whose
		// referenced table has the key NAME gives "X_ID__NAME".
		if (col.getReferenceTable() != null) {
			return col.getName() + "__" + col.getReferenceTable().getAlternateKey().getName();
		}
		return col.getName();
	}
}
