/*
 * Describes one column of a query result by name, java.sql.Types code and an optional dictionary
 * column. Length, scale and the documented type come from the dictionary column when one is
 * present; otherwise they fall back to SQLTypes defaults, zero scale, or the type converter's
 * rendering of the JDBC code.
 */
package cn.lannolin.leap.meta.dto;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.SQLTypes;
import com.cyrelix.nea.core.schema.TypeConverter;
import com.cyrelix.nea.core.schema.TypeConverterFactory;

public class SelectionColumn
{
	private Column m_adColumn; // 可能为 NULL
	private String m_sColumnName;
	private int m_iColumnType; //	java.sql.Types
	
	public SelectionColumn(String name, int type, Column adColumn) {
		m_sColumnName = name;
		m_adColumn = adColumn;
		m_iColumnType = type;
	}
	
	public int getLength()
	{
		if (m_adColumn != null)
			return m_adColumn.getLength();
		else {
			// The JDBC code is first mapped to the SQLTypes numbering before its default length is
			// looked up.
			int sqlTypesType = SQLTypes.convertToSQLType(m_iColumnType);
			return SQLTypes.getDefaultLength(sqlTypesType);
		}
	}
	
	public int getScale()
	{
		if (m_adColumn != null)
			return m_adColumn.getScale();
		else
			return 0;
	}
	
	/**
	 * 返回数据库文档中描述的列的类型
	 */
	public String getDBType(boolean withLength)
	{
		String desc = null;
		if (m_adColumn != null) {
			int type = m_adColumn.getType();
			int maxLength = m_adColumn.getLength();
			// Only the NUMBER and VARCHAR2 branches honour withLength; DateTime, DateNumber and
			// CLOB never carry a size.
			switch (type) {
				case 0:
					desc = "NUMBER";
					if (withLength)
						desc += ("(" + maxLength + (m_adColumn.getScale() > 0 ? ("," + m_adColumn.getScale()) : "") + ")");
					break;
				case 1:
					desc = "DateTime";
					break;
				case 3:
					desc = "DateNumber";
					break;
				case 2:
					// Lengths of 65535 or more become CLOB, while length 4000 with withLength
					// gives VARCHAR2(4000).
					if (maxLength >= 65535)
						desc = "CLOB";
					else {
						desc = "VARCHAR2";
						if (withLength)
							desc += ("(" + maxLength + ")");
					}
					break;
				default:
					desc = "N/A";
					break;
			}
		} else {
			TypeConverter converter = TypeConverterFactory.getInstance().getConverter();
			// Without a dictionary column, the converter formats the JDBC type and decides how
			// withLength is applied.
			desc = converter.convertJavaType(m_iColumnType, withLength);
		}
		return desc;
	}

	
	public Column getAdColumn() {    	    
		return m_adColumn;
	}

    public String getName() {    	    	
        return m_sColumnName;
    }

    public int getSqlType() {
    	return m_iColumnType;
    }
    
}
