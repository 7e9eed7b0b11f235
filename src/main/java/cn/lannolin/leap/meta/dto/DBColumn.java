/*
 * Describes one database column, filled either from JSON or by parse from catalog metadata, and
 * both paths end with a column category in columnType and an SQL type string in type. After
 * deserialization, postDeserialize derives columnType, length and scale from the type text when no
 * columnType was given, and uppercases the name. parse sorts raw types into number, date-like and
 * string branches. A column missing either type or columnType is reported as virtual.
 */
package cn.lannolin.leap.meta.dto;

import com.cyrelix.nea.core.schema.ColumnImpl;
import com.cyrelix.nea.core.schema.ColumnType;
import com.cyrelix.nea.core.schema.ConvertException;
import com.cyrelix.nea.core.schema.SQLType;
import com.cyrelix.nea.core.schema.TypeConverterFactory;
import com.cyrelix.nea.core.util.JsonPostDeserialize;
import com.cyrelix.nea.util.NDSRuntimeException;

import lombok.Data;

@Data
public class DBColumn
{
    private String name;
    private ColumnType columnType;
    private boolean isNull;
    private int length;
    private int precision;
    private int scale;
    private String type;
    private String refTable; // 外键/主键所在的表 ?
    private boolean isIndex;
    private String keyType; // 是否是主键/外键/唯一键
    private String comments; // 列的注释

    @JsonPostDeserialize(forceAccess = true)
    private void postDeserialize()
    {
        // Type fields are derived only when columnType is absent, so a supplied columnType keeps
        // whatever length and scale came with it; precision is never set here.
        if (columnType == null && type != null) {
            try {
                SQLType t = TypeConverterFactory.getInstance().getConverter().convert(type.toLowerCase());
                // The converter's SQL type passes through ColumnImpl.toGrossType before
                // ColumnType.parseValue, and a ConvertException is rethrown unchecked.
                columnType = ColumnType.parseValue(ColumnImpl.toGrossType(t.getType()));
                length = t.getLength();
                scale = t.getScale();
            }  catch (ConvertException e) {
                throw new RuntimeException(e);
            }
        }
        if (name != null) {
            name = name.toUpperCase();
        }
    }

    public boolean isVirtual() {
        return type == null || columnType == null;
    }

    public static DBColumn parse(String colName, String colType,
                                 int length, int precision, int scale, boolean nullable)
    {
        DBColumn col = new DBColumn();
        col.name = colName.toUpperCase();
        col.length = length;
        col.precision = precision;
        col.scale = scale;
        col.isNull = nullable;

        if (colType.equalsIgnoreCase("number")) {
            // The DATE check runs on the raw colName, before uppercasing and case-sensitive, so
            // "BIRTH_DATE" NUMBER(8) becomes DATENUMBER but "birth_date" stays NUMBER.
            if (precision == 8 && colName.contains("DATE")) {
                col.columnType = ColumnType.DATENUMBER;
            } else {
                col.columnType = ColumnType.NUMBER;
            }
            // Precision 10 and scale 2 give NUMBER(10,2); precision 0 and scale 0 give NUMBER(20),
            // since 20 is the fallback and scale is added only when positive.
            col.type = "NUMBER(" + (precision > 0 ? precision : 20) + (scale > 0 ? ("," + scale) : "") + ")";
        } else if (colType.equalsIgnoreCase("date") || colType.equalsIgnoreCase("datetime") || colType.equalsIgnoreCase("timestamp")) {
            col.columnType = ColumnType.DATE;
            // All three date-like types collapse to DATETIME, and length and scale come from the
            // converter, replacing the passed-in values.
            col.type = "DATETIME";
            SQLType t = null;
            try {
                t = TypeConverterFactory.getInstance().getConverter().convert(col.type.toLowerCase());
            }
            catch (ConvertException e) {
                throw new NDSRuntimeException(e.getMessage(), e);
            }
            col.length	= t.getLength();
            col.scale = t.getScale();
        } else {
            col.columnType = ColumnType.STRING;
            // Other types keep their original text, with length appended only when positive:
            // varchar2 with length 50 gives varchar2(50).
            col.type = colType + (length > 0 ? "(" + length + ")" : "");
        }
        return col;
    }
}
