/*
 * Picks a template for a database column's metadata. findMostSimilarColumn scans every table of
 * the TableManager for a same-named, non-virtual ColumnImpl. When none fits, createColumn builds a
 * new column from the SQL type, the dictionary translation and the database foreign key. The
 * manager passed to the constructor serves both the scan and the lookup of the referred table.
 */
package cn.lannolin.leap.meta;

import cn.lannolin.leap.meta.dto.DBColumn;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.ColumnImpl;
import com.cyrelix.nea.core.schema.DisplaySetting;
import com.cyrelix.nea.core.schema.SQLType;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.schema.TypeConverterFactory;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

/**
 * 在现有元数据中查找与数据库字段最相似的字段, 作为新字段元数据的模板
 */
public class SimilarColumnFinder {
    private final TableManager manager;

    public SimilarColumnFinder(TableManager manager) {
        this.manager = manager;
    }

    /**
     * Looks for a column of the same name in the other tables, preferring one that refers to the
     * same table as the database foreign key, then one of the same gross type. Without any, a
     * column is made up from the database column and the dictionary. Never null.
     *
     * @param tableName the table being built, whose own columns are skipped
     */
    public ColumnImpl findMostSimilarColumn(DBColumn dbCol, String tableName, Dictionary dict) {
        // -1 stands for an unknown type; it is compared with each candidate's getType() below.
        int grossType = dbCol.getColumnType() != null ? dbCol.getColumnType().getValue() : -1;
        ColumnImpl sameType = null;
        ColumnImpl sameName = null;
        for (Table table : manager.getAllTables()) {
            // The table being built is skipped, so a column is never matched against itself.
            if (table.getName().equalsIgnoreCase(tableName)) {
                continue;
            }
            Column col = table.getColumn(dbCol.getName());
            if (!(col instanceof ColumnImpl) || col.isVirtual()) {
                continue;
            }
            // A column whose reference table has the real name of the database FK target wins at
            // once and ends the scan.
            if (Validator.isNotNull(dbCol.getRefTable()) && col.getReferenceTable() != null
                    && col.getReferenceTable().getRealTableName().equalsIgnoreCase(dbCol.getRefTable())) {
                return (ColumnImpl) col;
            }
            // Only the first candidate of each kind is kept, so the order of getAllTables decides
            // between equal candidates.
            if (sameType == null && col.getType() == grossType) {
                sameType = (ColumnImpl) col;
            }
            if (sameName == null) {
                sameName = (ColumnImpl) col;
            }
        }
        if (sameType != null) {
            return sameType;
        }
        // A same-name column of another type is used only when the database column has no foreign
        // key. Otherwise a new column is made, so the reference comes from createColumn.
        if (sameName != null && Validator.isNull(dbCol.getRefTable())) {
            return sameName;
        }
        return createColumn(dbCol, dict);
    }

    private ColumnImpl createColumn(DBColumn dbCol, Dictionary dict) {
        SQLType sqlType;
        try {
            // The database type name is lower-cased and passed through the type converter; any
            // failure becomes an unchecked NDSRuntimeException.
            sqlType = TypeConverterFactory.getInstance().getConverter().convert(dbCol.getType().toLowerCase());
        } catch (Exception ex) {
            throw new NDSRuntimeException(ex.getLocalizedMessage(), ex);
        }
        // Without a dictionary, the description is the raw column name.
        String desc = dict != null ? dict.translateName(dbCol.getName()) : dbCol.getName();
        ColumnImpl col = new ColumnImpl(0, null, dbCol.getName(), desc, sqlType.getType(), dbCol.isNull());
        col.setLength(sqlType.getLength());
        col.setScale(sqlType.getScale());
        col.setMask("1111111111");
        col.setDisplayOrder(10);
        col.setObtainManner("byPage");
        col.setDisplaySetting(new DisplaySetting(col));
        // The FK is kept only when the referred table exists in the metadata. The column then
        // points at that table's primary key, is obtained as an object, and has the on-delete
        // action SETNULL.
        if (Validator.isNotNull(dbCol.getRefTable())) {
            Table refTable = manager.findTable(dbCol.getRefTable());
            if (refTable != null) {
                col.setReferenceTable(refTable);
                col.setReferenceColumn(refTable.getPrimaryKey());
                col.setObtainManner("object");
                col.setOnDeleteAction("SETNULL");
            }
        }
        return col;
    }
}
