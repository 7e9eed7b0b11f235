package cn.lannolin.leap.meta;

import cn.lannolin.leap.meta.dto.DBColumn;
import cn.lannolin.leap.meta.dto.DBIndex;
import cn.lannolin.leap.meta.dto.DBTable;
import cn.lannolin.leap.meta.dto.SelectionColumn;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.ColumnType;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 元数据构建的辅助方法
 */
public abstract class MetaUtils {

    /**
     * 通用字段, 每张表都有, 显示顺序与掩码固定
     */
    public static final String[] COMMON_COLUMNS = {"ID", "AD_CLIENT_ID", "AD_ORG_ID", "ISACTIVE",
            "OWNERID", "MODIFIERID", "CREATIONDATE", "MODIFIEDDATE"};

    /**
     * 与 COMMON_COLUMNS 一一对应的显示顺序, 大于1000的为日志字段(显示在Log分隔行之后)
     */
    public static final int[] COMMON_COLUMNS_ORDER = {1, 2, 3, 990, 1010, 1020, 1030, 1040};

    /**
     * 与 COMMON_COLUMNS 一一对应的掩码
     */
    public static final String[] COMMON_COLUMNS_MASK = {"0000000000", "0000000000", "0000000000", "1111111111",
            "0010100000", "0010100000", "0010100000", "0010100000"};

    /**
     * 名称常用作AK的字段, 按优先顺序
     */
    private static final String[] AK_NAMES = {"NAME", "DOCNO", "CODE", "NO", "VALUE"};

    /**
     * One counter serves both tables and columns, so temporary ids are -1, -2, ... and unique
     * across both kinds within the JVM.
     */
    private static final AtomicInteger tempId = new AtomicInteger(0);

    /**
     * @return a temporary id below zero for a table not saved yet
     */
    public static int createAdTableId() {
        return tempId.decrementAndGet();
    }

    /**
     * @return a temporary id below zero for a column not saved yet
     */
    public static int createAdColumnId() {
        return tempId.decrementAndGet();
    }

    /**
     * The description of the table of that name in the metadata, or else the dictionary
     * translation of the name.
     */
    public static String suggestTableDesc(String tableName, TableManager manager, Dictionary dict) {
        // The description uses the default system locale, not the caller's.
        Table table = manager.getTable(tableName);
        if (table != null) {
            return table.getDescription(TableManager.getDefaultSysLocale());
        }
        return dict.translateName(tableName);
    }

    /**
     * Guesses the alternate key: the single column of a unique index (besides ID), then a column of
     * a usual AK name, then the first not null string column, and finally ID.
     */
    public static String findAK(DBTable dbTable, TableManager manager) {
        // The first qualifying index in list order wins. ID is compared ignoring case.
        for (DBIndex idx : dbTable.getIndices()) {
            if (idx.isUnique() && idx.getColumns().size() == 1 && !"ID".equalsIgnoreCase(idx.getColumns().get(0))) {
                return idx.getColumns().get(0);
            }
        }
        // AK_NAMES order beats column order: NAME is chosen over DOCNO even when DOCNO comes
        // first. The column's own spelling is returned.
        for (String name : AK_NAMES) {
            Optional<DBColumn> col = dbTable.getColumns().stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst();
            if (col.isPresent()) {
                return col.get().getName();
            }
        }
        Optional<DBColumn> col = dbTable.getColumns().stream()
                .filter(c -> !c.isNull() && c.getColumnType() == ColumnType.STRING && !"ID".equalsIgnoreCase(c.getName()))
                .findFirst();
        // Returns "ID" even when the table has no such column.
        return col.isPresent() ? col.get().getName() : "ID";
    }

    /**
     * Reads the result columns of the SQL (without fetching rows). A column is tied to its ad_column
     * when the driver reports its table and the metadata has that table column.
     */
    public static List<SelectionColumn> parseSelectionColumns(String sql) throws Exception {
        List<SelectionColumn> ret = new ArrayList<>();
        TableManager manager = TableManager.getInstance();
        // "where 1=0" makes the query return no rows while the driver still reports the columns.
        // The sql must work as a derived table: a single SELECT with no trailing ';'.
        try (Connection conn = QueryEngine.getInstance().getConnection();
             PreparedStatement pstmt = conn.prepareStatement("select * from (" + sql + ") t where 1=0");
             ResultSet rs = pstmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            HashMap<String, Boolean> names = new HashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String name = meta.getColumnLabel(i);
                // Labels are de-duplicated ignoring case, so only the first of "ID" and "id" is
                // kept.
                if (names.put(name.toUpperCase(), Boolean.TRUE) != null) {
                    continue;
                }
                Column adColumn = null;
                // An expression column reports no table and stays without an ad_column. The lookup
                // uses the underlying column name, so "name as n" still ties to NAME.
                String tableName = meta.getTableName(i);
                if (Validator.isNotNull(tableName)) {
                    adColumn = manager.getColumn(tableName, meta.getColumnName(i));
                }
                ret.add(new SelectionColumn(name, meta.getColumnType(i), adColumn));
            }
        }
        return ret;
    }
}
