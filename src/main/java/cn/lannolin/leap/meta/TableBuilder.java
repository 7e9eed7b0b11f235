/*
 * Builds the metadata rows in ad_table and ad_column that describe a database table, view or
 * SQL-defined table, and saves them. It reads the real structure either from the Oracle data
 * dictionary or from a parsed SQL script, and merges it with any definition TableManager already
 * holds. A caller first configures the builder with setSQLTable, setSQLProp, setTableCategory and
 * setNullableMask. It then fills the shared columns list with prepareMetadata, which pairs
 * existing columns with database columns and generates guesses for the rest, or with
 * prepareColumns, which takes a client-submitted JSON column list. updateDB then writes the table
 * row and saves every MetaColumn on the constructor's connection, as an insert, full update,
 * UI-only update, logical delete or order change.
 */
package cn.lannolin.leap.meta;

import cn.lannolin.leap.meta.dto.DBColumn;
import cn.lannolin.leap.meta.dto.DBIndex;
import cn.lannolin.leap.meta.dto.DBTable;
import cn.lannolin.leap.meta.dto.MetaColumn;
import cn.lannolin.leap.meta.dto.SelectionColumn;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.db.oracle.QDate;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.ClientManager;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.ColumnImpl;
import com.cyrelix.nea.core.schema.DisplaySetting;
import com.cyrelix.nea.core.schema.SQLType;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableCategory;
import com.cyrelix.nea.core.schema.TableImpl;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.schema.TriggerHolder;
import com.cyrelix.nea.core.schema.TypeConverterFactory;
import com.cyrelix.nea.core.sqlbuilder.SqlContext;
import com.cyrelix.nea.core.sqlbuilder.SqlSourceBuilder;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.ResourceUtil;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableBuilder {
    private static final Logger log = LoggerFactory.getLogger(TableBuilder.class);

    /**
     * Full column update by id. saveColumn fills its 33 placeholders in the listed order, ending
     * with the id. DBNAME receives the bare column name and NAME the TABLE.COLUMN form, and
     * ISACTIVE is reset to 'Y'. Any column added here needs a bind at the matching position.
     */
    private static final String SQL_COLUMN_UPDATE = "update ad_column set " +
            "DBNAME=?, NAME=?, DESCRIPTION=?, COMMENTS=?," +
            "ORDERNO=?, SUMMETHOD=?, COLTYPE=?,  NULLABLE=?, MASK=?," +
            "REF_TABLE_ID=?, REF_COLUMN_ID=?, OBTAINMANNER=?, AD_LIMITVALUE_GROUP_ID=?," +
            "DEFAULTVALUE=?, MODIFIABLE=?, REGEXPRESSION=?, ERRMSG=?, INTERPRETER=?, FILTER=?," +
            "DISPLAYTYPE=?, DISPLAYROWS=?, DISPLAYCOLS=?, DISPLAYWIDTH=?, MODIFIEDDATE=sysdate, MODIFIERID=?, ISAK=?, ISDK=?," +
            "SEQUENCENAME=?,STATSIZE=?,ISUPPERCASE=?,ISINDEXED=?,ONDELETE=?,PROPS=?," +
            "ISACTIVE='Y'" +
            "where id=?";

    //更新界面属性	内部改名、修改掩码、修改数据类型、修改引用时修改
    private static final String SQL_COLUMN_UPDATE_UIONLY = "update ad_column set " +
            "DBNAME=?, NAME=?," +
            "DESCRIPTION=?, COLTYPE=?, NULLABLE=?, MASK=?," +
            "REF_TABLE_ID=?, REF_COLUMN_ID=?, OBTAINMANNER=?, AD_LIMITVALUE_GROUP_ID=?," +
            "DISPLAYTYPE=?, DISPLAYROWS=?, DISPLAYCOLS=?, DISPLAYWIDTH=?, MODIFIEDDATE=sysdate, MODIFIERID=?," +
            "ISUPPERCASE=?,ONDELETE=?,INTERPRETER=?," +
            "ISACTIVE='Y'" +
            " where id=?";

    /**
     * New column row with 36 placeholders. COLLENGTH, COLPRECISION, AD_ORG_ID and U_CLOB_ID are
     * written as null, ISSYSTEM as 'Y', and both dates from sysdate. OWNERID and MODIFIERID both
     * receive the current user, bound back to back.
     */
    private static final String SQL_COLUMN_INSERT = "insert into ad_column(" +
            "ID, AD_CLIENT_ID, ISACTIVE, NAME, DESCRIPTION, COMMENTS, ORDERNO," +
            "SUMMETHOD, COLTYPE, COLLENGTH, COLPRECISION, NULLABLE, MASK," +
            "REF_TABLE_ID, REF_COLUMN_ID, OBTAINMANNER, AD_LIMITVALUE_GROUP_ID," +
            "DEFAULTVALUE, MODIFIABLE, REGEXPRESSION, ERRMSG, INTERPRETER, FILTER," +
            "DISPLAYTYPE, DISPLAYROWS, DISPLAYCOLS, DISPLAYWIDTH, CREATIONDATE," +
            "MODIFIEDDATE, OWNERID, MODIFIERID, ISSYSTEM, AD_TABLE_ID, AD_ORG_ID," +
            "U_CLOB_ID, DBNAME, ISAK, ISDK,SEQUENCENAME,STATSIZE,ISUPPERCASE,ISINDEXED,ONDELETE,PROPS)" +
            "values(" +
            " ?, ?, 'Y', ?, ?, ?, ?," +
            "?, ?, null, null, ?, ?," +
            "?, ?, ?, ?," +
            "?, ?, ?,?,?, ?," +
            "?, ?,?,?, " +
            "sysdate,sysdate, ?, ?, 'Y', ?, null,null,?, ?, ?,?,?,?,?,?,?)";

    /**
     * Logical delete: the row is kept and only deactivated. It is matched by table id and column
     * name rather than by column id.
     */
    private static final String SQL_COLUMN_DELETE = "update ad_column set isactive='N' where ad_table_id=? and dbname=?";

    /**
     * The trailing orderno<>? is bound to the same new order, so the statement changes no row when
     * the stored order already matches.
     */
    private static final String SQL_COLUMN_ORDER_UPDATE = "update ad_column set orderno=? where ad_table_id=? and dbname=? and orderno<>?";

    /**
     * Finds the id of an already stored column by table id and column name when the submitted
     * column carries no positive id.
     */
    private static final String SQL_COLUMN_SELECT_BY_NAME = "select id from ad_column where ad_table_id=? and dbname=?";

    /**
     * Upper-cased name. It is bound in the data dictionary queries and becomes the DBTable name.
     */
    private String tableOrView;
    private TableManager manager;
    private Connection conn;
    private UserWebImpl userWeb;
    private QueryEngine engine;
    private DBTable dbTable;
    /**
     * Definition being built. When TableManager has none, createAdTable supplies one whose columns
     * are all generated.
     */
    private TableImpl adTable;
    private TableCategory category;
    private ArrayList<MetaColumn> columns; //合并后的列List
    private Locale locale;
    /**
     * Compared case-insensitively in createColumnImpl to flag the alternate key, so it must be set
     * before any column is generated.
     */
    private String akColumnName;
    /**
     * Created lazily by prepareMetadata or createColumnImpl.
     */
    private SimilarColumnFinder finder;
    /**
     * When set, this replaces the similar column's mask for columns the database reports as
     * nullable.
     */
    private String nullColumnMask;
    /**
     * When true, loadFromSQL is used instead of loadFromDB, and updateTable also stores the SQL
     * script in the ad_table props.
     */
    private boolean isSQLTable;
    /**
     * Translation dictionary for the user's locale, passed to the similar-column search and to the
     * table description suggestion.
     */
    private Dictionary dictionary;
    /**
     * Script set by setSQLProp. When null, the script is fetched through AdSqlUtils under the
     * lower-cased table name.
     */
    private String sqlScript;

    /**
     * Captures the user, locale and connection and resolves any existing definition. No database
     * structure is read here; that waits for prepareMetadata or prepareColumns.
     */
    public TableBuilder(String tableOrView, UserWebImpl userWeb, Connection conn) {
        this.tableOrView = tableOrView.toUpperCase();
        this.userWeb = userWeb;
        manager = TableManager.getInstance();
        engine = QueryEngine.getInstance();
        this.conn = conn;
        locale = userWeb.getLocale();
        // The lookup uses the argument as given, not the upper-cased copy stored in the field.
        adTable = (TableImpl) manager.getTable(tableOrView);
        if (adTable != null) {
            // Remembered so that columns generated later for this table recognise their alternate
            // key.
            akColumnName = adTable.getAlternateKey().getName();
        }
        dictionary = Dictionary.readFromResource("leap.metadata.translation", locale, conn);
    }

    /*
    * 从客户提交的字段列表中组装成Column Map
    * */
    public void prepareColumns(JSONArray columnList) throws Exception {
        // prepareColumns needs the database structure loaded before createAdTable runs, because
        // createAdTable builds its columns from dbTable.
        dbTable = isSQLTable ? loadFromSQL() : loadFromDB();
        // createAdTable reads the category, so setTableCategory must be called before this when
        // the table has no metadata yet.
        if (adTable == null) {
            createAdTable();
        }
        columns = new ArrayList();
        HashSet<Integer> colIds = new HashSet();
        // Database columns keyed by name, in database order. If two share a name, the later one
        // wins.
        LinkedHashMap<String, DBColumn> dbCols = dbTable.getColumns().stream().collect(Collectors.toMap(
                DBColumn::getName,
                Function.identity(),
                (e1, e2) -> e2,
                LinkedHashMap::new
        ));

        // Every submitted column is marked changed, so saveColumn will insert or update it. Its
        // database column is paired by exact name and may be null.
        columnList.forEach(jc -> {
            ColumnImpl col = ColumnImpl.parse((JSONObject) jc, adTable);
            boolean isChanged;
            MetaColumn metaColumn = new MetaColumn();
            metaColumn.setAdColumn(col);
            metaColumn.setDbColumn(dbCols.get(col.getName()));
            isChanged = true;
            metaColumn.setChanged(isChanged);
            dbCols.remove(col.getName());
            columns.add(metaColumn);
            // Only positive ids are recorded; a submitted column with id zero or below counts as
            // new.
            if (col.getId() > 0) {
                colIds.add(col.getId());
            }
        });

        // A stored column whose id was not submitted is added as a deleted entry, and saveColumn
        // then deactivates it.
        adTable.getAllColumns().forEach(col -> {
            if (!colIds.contains(col.getId())) {//客户未提交该Column，说明Drop
                MetaColumn metaColumn = new MetaColumn();
                metaColumn.setAdColumn((ColumnImpl) col);
                metaColumn.setDeleted(true);
                columns.add(metaColumn);
            }
        });
    }

    /**
     * Must be set before prepareMetadata or prepareColumns, because it decides where the structure
     * is loaded from and which table mask createAdTable uses.
     */
    public void setSQLTable(boolean b) {
        isSQLTable = b;
    }

    /**
     * Read by createColumnImpl for nullable database columns. It needs at least six characters,
     * since positions 4 and 5 are written there.
     */
    public void setNullableMask(String mask) {
        this.nullColumnMask = mask;
    }

    /**
     * Resolves the category from the cached list by numeric id, name or localized description, all
     * compared case-insensitively. Failing that, it queries ad_tablecategory directly.
     */
    public void setTableCategory(String catIdOrName) {
        // A non-numeric value becomes -1, so only the name and description can match. For example
        // "12" matches id 12, while "Sales" gives catId -1.
        int catId = Tools.getInt(catIdOrName, -1);
        Optional<TableCategory> cat = manager.getTableCategories().stream().filter(c -> (c.getId() == catId) || (c.getName().equalsIgnoreCase(catIdOrName)) || (c.getDescription(locale).equalsIgnoreCase(catIdOrName))).findFirst();
        if (!cat.isPresent()) {
            // The fallback builds a TableCategory from the row. It throws when neither the cache
            // nor the table has a match.
            JSONObject jsonObject = engine.doQueryObject("select * from ad_tablecategory where id=? or name=? or description=?", new Object[]{catId, catIdOrName, catIdOrName}, conn);
            if (jsonObject == null) {
                throw new NDSRuntimeException("Not found table category:" + catIdOrName);
            }
            TableCategory tc = new TableCategory();
            tc.setId(jsonObject.getInt("id"));
            tc.setName(jsonObject.getString("name"));
            tc.setDescription(jsonObject.getString("description"));
            tc.setOrder(jsonObject.getInt("orderno"));
            // URL and icon use optString with a null default, so a missing value stays null
            // instead of an empty string.
            tc.setPageURL(jsonObject.optString("url", null));
            tc.setIconURL(jsonObject.optString("iconurl", null));
            this.category = tc;
        } else {
            this.category = cat.get();
        }
    }

    /**
     * Runs a column trigger procedure with the object id as the first argument. The trigger
     * version decides the flag passed to executeStoredProcedure and whether the user id is
     * appended.
     */
    private void callProc(int objectId, TriggerHolder.VersionedTrigger trigger) throws Exception {
        ArrayList al = new ArrayList();
        al.add(new Integer(objectId));
        // Version 1 passes false, and version 2 passes true. Version 3 also passes true and adds
        // the current user id as a second argument.
        switch (trigger.getVersion()) {
            case 1:
                engine.executeStoredProcedure(trigger.getName(), al, false, conn);
                break;
            case 2:
                engine.executeStoredProcedure(trigger.getName(), al, true, conn);
                break;
            case 3:
                al.add(userWeb.getUserId());
                engine.executeStoredProcedure(trigger.getName(), al, true, conn);
                break;
            // Any other version is logged and raised as NDSException, which stops the save of the
            // current column.
            default:
                log.error("unsupported version of trigger:" + trigger + " for table: ad_column");
                throw new NDSException("unsupported version of trigger:" + trigger + " for table: ad_column");
        }
    }

    /**
     * Inserts or updates the ad_table row and returns the id that is finally used. That id can
     * differ from adTable.getId() when the in-memory id is negative.
     */
    private int updateTable() throws Exception {
        int tableId = adTable.getId();
        // A negative in-memory id triggers a lookup by table name. A negative result is then
        // treated as no stored row.
        if (tableId < 0) {
            tableId = engine.doQueryInt("select id from ad_table where name=?", new Object[]{adTable.getName()}, conn);
        }
        // Only a new table receives a sequence id, an optional security directory row and a full
        // insert. An existing one updates just its description, category, mask and order.
        boolean isNewTable = tableId < 0;
        if (isNewTable) {
            tableId = engine.getSequence("AD_TABLE", conn);
            //新建表
            String tbSQL = "insert into AD_TABLE(ID,AD_CLIENT_ID,ISACTIVE,NAME,DESCRIPTION,MASK,AD_TABLECATEGORY_ID,ORDERNO,DIRECTORY_ID,PARENT_TABLE_ID,CREATIONDATE,MODIFIEDDATE,OWNERID,MODIFIERID,COMMENTS)" +
                    " values(?, ?, 'Y', ?,?,?,?,?,?,?,sysdate,sysdate,?,?,?)";

            // These stay -1 and the parent id stays non-positive unless a directory or parent is
            // found. Both are checked again when the values are bound.
            int directoryId = -1;
            int parentTableId = adTable.getParentTableId();
            // A directory named TABLE_LIST is reused if it exists; otherwise one is inserted
            // pointing at this table id and the current category.
            if (adTable.getSecurityDirectory() != null) {
                directoryId = engine.doQueryInt("select id from directory where name=?", new Object[]{adTable.getName() + "_LIST"}, conn);
                if (directoryId < 0) {
                    directoryId = engine.getSequence("DIRECTORY", conn);
                    engine.executeUpdate("insert into directory(id,name,description,ad_tablecategory_id,url,ad_table_id,ownerid,modifierid,creationdate, modifieddate,isactive)" +
                                    "values(?,?,?,?,?,?,?,?,sysdate,sysdate, 'Y')",
                            new Object[]{directoryId, adTable.getName() + "_LIST", adTable.getDescription(locale), category.getId(), "/html/nds/sheet/objects.jsp?table=" + adTable.getName(), tableId,
                                    userWeb.getUserId(), userWeb.getUserId()}, conn);
                }
            }

            // When no directory or parent was found, Integer.class is passed in place of the id.
            engine.executeUpdate(tbSQL,
                    new Object[]{tableId, ClientManager.getInstance().getDefaultClientId(), adTable.getName(), adTable.getDescription(locale),
                            adTable.getMask(), category.getId(), adTable.getOrder(), directoryId == -1 ? Integer.class : directoryId,
                            parentTableId <= 0 ? Integer.class : parentTableId, userWeb.getUserId(), userWeb.getUserId(), adTable.getComment()}, conn);

        } else {
            //更新表
            engine.executeUpdate("update ad_table set description=?, ad_tablecategory_id=?, mask=? ,orderno=? where id=?",
                    new Object[]{adTable.getDescription(locale), category.getId(), adTable.getMask(), adTable.getOrder(), tableId}, conn);
        }
        // For SQL-defined tables, the script is stored into the props JSON of the row just
        // written.
        if (isSQLTable) {
            updateSQLProp(tableId);
        }

        return tableId;
    }

    /**
     * Requires prepareMetadata or prepareColumns first, so that columns is filled. The table row
     * is written before the columns because every column row needs the table id.
     */
    public void updateDB() throws Exception {
        int tableId = updateTable();

        updateColumns(tableId);

        // True when the table got its id from the sequence or from the name lookup. The PK and AK
        // subqueries run only after updateColumns, so they can find the freshly saved column rows.
        if (adTable.getId() != tableId) {
            //如果是新建的表，根据通用字段设置PK、AK
            engine.executeUpdate("update ad_table set PK_COLUMN_ID=(select id from ad_column where ad_table_id=? and dbname='ID') where id=?", new Object[]{tableId, tableId}, conn);
            // The column named ID becomes the primary key, and the highest-id column with ISAK='Y'
            // becomes the alternate key. The max() keeps the subquery to a single row.
            engine.executeUpdate("update ad_table set AK_COLUMN_ID=(select max(id) from ad_column where ad_table_id=? and isak='Y') where id=?", new Object[]{tableId, tableId}, conn);
        }
    }

    /**
     * Writes one MetaColumn with the shared statements and returns its resulting column id.
     * Deleted entries are deactivated, and changed entries are updated when an id is known or
     * resolvable by name, otherwise inserted. Unchanged entries with a positive id only get their
     * order written.
     */
    private int saveColumn(MetaColumn metaColumn, int tableId, PreparedStatement pstmtInsert, PreparedStatement pstmtUpdate, PreparedStatement pstmtUpdateUIOnly, PreparedStatement pstmtDelete, PreparedStatement pstmtSelect, PreparedStatement pstmtOrderUpdate, boolean uiOnly) throws Exception {
        // The AM trigger runs after an update and the AC trigger after an insert. Both are looked
        // up on every call.
        TriggerHolder.VersionedTrigger vtColumnAM = manager.getTable("ad_column").getTrigger("AM");
        TriggerHolder.VersionedTrigger vtColumnAC = manager.getTable("ad_column").getTrigger("AC");
        ColumnImpl col = metaColumn.getAdColumn();

        log.debug("save Column: {}", col.toMetaJSONObject(locale, conn));
        //如果提交信息中column id无效，根据name到数据库中获取id
        int columnId = col.getId();
        // Each statement is bound from position 1 with this counter. The name lookup uses fixed
        // positions, so the counter is still 1 when the update or insert is bound.
        int idx = 1;
        // The deactivation needs positive ids for both the in-memory table and the column; new
        // columns from a new table are simply skipped.
        if (metaColumn.isDeleted()) {
            //做逻辑删除
            if (adTable.getId() > 0 && col.getId() > 0) {
                pstmtDelete.setInt(idx++, tableId);
                pstmtDelete.setString(idx++, col.getName());
                pstmtDelete.executeUpdate();
            }
        } else if (metaColumn.isChanged()) { //有修改或新加，针对不同情况作不同操作
            //更新或新加字段
            if (columnId < 0) {
                // Resolves the id from a possibly inactive stored row, so re-adding a dropped
                // column updates and reactivates that row instead of inserting a duplicate.
                pstmtSelect.setInt(1, tableId);
                pstmtSelect.setString(2, col.getName());
                try (ResultSet resultSet = pstmtSelect.executeQuery()) {
                    if (resultSet.next()) {
                        columnId = resultSet.getInt(1);
                    }
                }
            }
            // A positive id, whether supplied or resolved, means update. Zero or below means a new
            // row from the ad_column sequence.
            if (columnId > 0) {
                // A full update rewrites every attribute. The UI-only update touches only name,
                // display, reference, mask, type, upper-case, on-delete and interpreter fields,
                // and leaves comment, order, default value, keys, index, sequence and props
                // unchanged.
                if (!uiOnly) {
                    pstmtUpdate.setString(idx++, col.getName());
                    pstmtUpdate.setString(idx++, adTable.getName() + "." + col.getName());
                    pstmtUpdate.setString(idx++, col.getDescription(locale));
                    pstmtUpdate.setString(idx++, col.getComment());
                    pstmtUpdate.setInt(idx++, col.getDisplayOrder());
                    pstmtUpdate.setString(idx++, col.getSubTotalMethod());
                    // The column type comes from the MetaColumn pairing, not from the ColumnImpl.
                    pstmtUpdate.setString(idx++, metaColumn.getColumnType());

                    pstmtUpdate.setString(idx++, col.isNullable() ? "Y" : "N");
                    pstmtUpdate.setString(idx++, col.getMask());
                    // The reference table and column ids are written only as a pair; without a
                    // reference column both are bound as NUMERIC nulls.
                    if (col.getReferenceColumn() != null) {
                        pstmtUpdate.setInt(idx++, col.getReferenceTable().getId());
                        pstmtUpdate.setInt(idx++, col.getReferenceColumn().getId());
                    } else {
                        pstmtUpdate.setNull(idx++, Types.NUMERIC);
                        pstmtUpdate.setNull(idx++, Types.NUMERIC);
                    }
                    pstmtUpdate.setString(idx++, col.getObtainManner());
                    // A named limit-value group is resolved to its id through TableManager; an
                    // empty name binds null.
                    if (Validator.isNotNull(col.getLimitValueGroupName())) {
                        pstmtUpdate.setInt(idx++, findLimitValueGroupId(col.getLimitValueGroupName()));
                    } else {
                        pstmtUpdate.setNull(idx++, Types.NUMERIC);
                    }
                    pstmtUpdate.setString(idx++, col.getDefaultValue());
                    pstmtUpdate.setString(idx++, col.getModifiable() ? "Y" : "N");
                    pstmtUpdate.setString(idx++, col.getRegExpression());
                    pstmtUpdate.setString(idx++, col.getErrorMessage());
                    pstmtUpdate.setString(idx++, col.getValueInterpeter());
                    pstmtUpdate.setString(idx++, col.getFilter());
                    pstmtUpdate.setString(idx++, col.getDisplaySetting().getObjectTypeString());
                    pstmtUpdate.setInt(idx++, col.getDisplaySetting().getRows());
                    pstmtUpdate.setInt(idx++, col.getDisplaySetting().getColumns());
                    pstmtUpdate.setInt(idx++, col.getDisplaySetting().getCharsPerRow());
                    pstmtUpdate.setInt(idx++, userWeb.getUserId());
                    pstmtUpdate.setString(idx++, col.isAlternateKey() ? "Y" : "N");
                    pstmtUpdate.setString(idx++, col.isDisplayKey() ? "Y" : "N");
                    pstmtUpdate.setString(idx++, col.getSequenceHead());
                    pstmtUpdate.setInt(idx++, col.getStatSize());
                    pstmtUpdate.setString(idx++, col.isUpperCase() ? "Y" : "N");
                    pstmtUpdate.setString(idx++, col.isIndexed() ? "Y" : "N");
                    String onDA = null;
                    // In the full update and the insert only SETNULL and CASCADE are written, so
                    // NOACTION binds null. The one exception is a reference column, which falls
                    // back to SETNULL. For example, a non-nullable reference set to SETNULL
                    // becomes CASCADE through tuneOnDelete.
                    int onDeleteAction = tuneOnDelete(col);
                    switch (onDeleteAction) {
                        case Column.ON_DELETE_SETNULL:
                            onDA = "SETNULL";
                            break;
                        case Column.ON_DELETE_CASCADE:
                            onDA = "CASCADE";
                            break;
                    }
                    if (col.getReferenceColumn() != null && onDA == null) {
                        //缺省外键为SETNULL
                        onDA = "SETNULL";
                    }
                    if (onDA != null) {
                        pstmtUpdate.setString(idx++, onDA);
                    } else {
                        pstmtUpdate.setNull(idx++, Types.VARCHAR);
                    }
                    // Missing props are stored as an empty string rather than null.
                    pstmtUpdate.setString(idx++, col.getJSONProps() == null ? "" : col.getJSONProps().toString());
                    pstmtUpdate.setInt(idx++, columnId);

                    pstmtUpdate.executeUpdate();

                } else {
                    // Same binding order as SQL_COLUMN_UPDATE_UIONLY: 19 placeholders with the id
                    // last.
                    pstmtUpdateUIOnly.setString(idx++, col.getName());
                    pstmtUpdateUIOnly.setString(idx++, adTable.getName() + "." + col.getName());
                    pstmtUpdateUIOnly.setString(idx++, col.getDescription(locale));
                    pstmtUpdateUIOnly.setString(idx++, metaColumn.getColumnType());

                    pstmtUpdateUIOnly.setString(idx++, col.isNullable() ? "Y" : "N");
                    pstmtUpdateUIOnly.setString(idx++, col.getMask());
                    if (col.getReferenceColumn() != null) {
                        pstmtUpdateUIOnly.setInt(idx++, col.getReferenceTable().getId());
                        pstmtUpdateUIOnly.setInt(idx++, col.getReferenceColumn().getId());
                    } else {
                        pstmtUpdateUIOnly.setNull(idx++, Types.NUMERIC);
                        pstmtUpdateUIOnly.setNull(idx++, Types.NUMERIC);
                    }
                    pstmtUpdateUIOnly.setString(idx++, col.getObtainManner());
                    if (Validator.isNotNull(col.getLimitValueGroupName())) {
                        pstmtUpdateUIOnly.setInt(idx++, findLimitValueGroupId(col.getLimitValueGroupName()));
                    } else {
                        pstmtUpdateUIOnly.setNull(idx++, Types.NUMERIC);
                    }
                    pstmtUpdateUIOnly.setString(idx++, col.getDisplaySetting().getObjectTypeString());
                    pstmtUpdateUIOnly.setInt(idx++, col.getDisplaySetting().getRows());
                    pstmtUpdateUIOnly.setInt(idx++, col.getDisplaySetting().getColumns());
                    pstmtUpdateUIOnly.setInt(idx++, col.getDisplaySetting().getCharsPerRow());
                    pstmtUpdateUIOnly.setInt(idx++, userWeb.getUserId());
                    pstmtUpdateUIOnly.setString(idx++, col.isUpperCase() ? "Y" : "N");
                    // Unlike the full update, NOACTION is written explicitly here. A nullable
                    // reference column with NOACTION therefore stores NOACTION in this path, but
                    // SETNULL in the full update.
                    String onDA = null;
                    int onDeleteAction = tuneOnDelete(col);
                    switch (onDeleteAction) {
                        case Column.ON_DELETE_NOACTION:
                            onDA = "NOACTION";
                            break;
                        case Column.ON_DELETE_SETNULL:
                            onDA = "SETNULL";
                            break;
                        case Column.ON_DELETE_CASCADE:
                            onDA = "CASCADE";
                            break;
                    }
                    if (col.getReferenceColumn() != null && onDA == null) {
                        //缺省外键：可空为SETNULL，否则CASCADE
                        onDA = col.isNullable() ? "SETNULL" : "CASCADE";
                    }
                    if (onDA != null) {
                        pstmtUpdateUIOnly.setString(idx++, onDA);
                    } else {
                        pstmtUpdateUIOnly.setNull(idx++, Types.VARCHAR);
                    }
                    pstmtUpdateUIOnly.setString(idx++, col.getValueInterpeter());

                    pstmtUpdateUIOnly.setInt(idx++, columnId);
                    pstmtUpdateUIOnly.executeUpdate();
                }
                // The trigger receives the resolved column id, so it also runs for columns whose
                // id was found by name.
                callProc(columnId, vtColumnAM);
            } else {
                // The new id is bound first and returned to the caller. The AC trigger runs only
                // after the insert succeeds.
                columnId = engine.getSequence("ad_column", conn);
                //新加列
                pstmtInsert.setInt(idx++, columnId);
                pstmtInsert.setInt(idx++, ClientManager.getInstance().getDefaultClientId());
                // In the insert the qualified name is bound third and the bare DB name is bound
                // near the end, matching the column list order.
                pstmtInsert.setString(idx++, adTable.getName() + "." + col.getName());
                pstmtInsert.setString(idx++, col.getDescription(locale));
                pstmtInsert.setString(idx++, col.getComment());
                pstmtInsert.setInt(idx++, col.getDisplayOrder());
                pstmtInsert.setString(idx++, col.getSubTotalMethod());
                pstmtInsert.setString(idx++, metaColumn.getColumnType());

                pstmtInsert.setString(idx++, col.isNullable() ? "Y" : "N");
                pstmtInsert.setString(idx++, col.getMask());
                if (col.getReferenceColumn() != null) {
                    pstmtInsert.setInt(idx++, col.getReferenceTable().getId());
                    pstmtInsert.setInt(idx++, col.getReferenceColumn().getId());
                } else {
                    pstmtInsert.setNull(idx++, Types.NUMERIC);
                    pstmtInsert.setNull(idx++, Types.NUMERIC);
                }
                pstmtInsert.setString(idx++, col.getObtainManner());
                if (Validator.isNotNull(col.getLimitValueGroupName())) {
                    pstmtInsert.setInt(idx++, findLimitValueGroupId(col.getLimitValueGroupName()));
                } else {
                    pstmtInsert.setNull(idx++, Types.NUMERIC);
                }

                pstmtInsert.setString(idx++, col.getDefaultValue());
                pstmtInsert.setString(idx++, col.getModifiable() ? "Y" : "N");
                pstmtInsert.setString(idx++, col.getRegExpression());
                pstmtInsert.setString(idx++, col.getErrorMessage());
                pstmtInsert.setString(idx++, col.getValueInterpeter());
                pstmtInsert.setString(idx++, col.getFilter());

                pstmtInsert.setString(idx++, col.getDisplaySetting().getObjectTypeString());
                pstmtInsert.setInt(idx++, col.getDisplaySetting().getRows());
                pstmtInsert.setInt(idx++, col.getDisplaySetting().getColumns());
                pstmtInsert.setInt(idx++, col.getDisplaySetting().getCharsPerRow());
                // Owner and modifier are both the current user.
                pstmtInsert.setInt(idx++, userWeb.getUserId());
                pstmtInsert.setInt(idx++, userWeb.getUserId());
                pstmtInsert.setInt(idx++, tableId);
                pstmtInsert.setString(idx++, col.getName());
                pstmtInsert.setString(idx++, col.isAlternateKey() ? "Y" : "N");
                pstmtInsert.setString(idx++, col.isDisplayKey() ? "Y" : "N");
                pstmtInsert.setString(idx++, col.getSequenceHead());
                pstmtInsert.setInt(idx++, col.getStatSize());
                pstmtInsert.setString(idx++, col.isUpperCase() ? "Y" : "N");
                pstmtInsert.setString(idx++, col.isIndexed() ? "Y" : "N");
                String onDA = null;
                int onDeleteAction = tuneOnDelete(col);
                switch (onDeleteAction) {
                    case Column.ON_DELETE_SETNULL:
                        onDA = "SETNULL";
                        break;
                    case Column.ON_DELETE_CASCADE:
                        onDA = "CASCADE";
                        break;
                }
                if (col.getReferenceColumn() != null && onDA == null) {
                    //缺省外键为SETNULL
                    onDA = "SETNULL";
                }
                if (onDA != null) {
                    pstmtInsert.setString(idx++, onDA);
                } else {
                    pstmtInsert.setNull(idx++, Types.VARCHAR);
                }
                pstmtInsert.setString(idx++, col.getJSONProps() == null ? "" : col.getJSONProps().toString());

                pstmtInsert.executeUpdate();
                callProc(columnId, vtColumnAC);
            }
        } else if (col.getId() > 0) {
            //只是修改了排序,不写历史
            pstmtOrderUpdate.setInt(idx++, col.getDisplayOrder());
            // Order-only change for an unchanged stored column. The new order is bound twice, once
            // as the value and once for the orderno<>? guard.
            pstmtOrderUpdate.setInt(idx++, tableId);
            pstmtOrderUpdate.setString(idx++, col.getName());
            pstmtOrderUpdate.setInt(idx++, col.getDisplayOrder());
            pstmtOrderUpdate.executeUpdate();
        }
        // For deleted and order-only entries this is the column's own id, unchanged.
        return columnId;
    }

    /**
     * Returns the column's on-delete action, except that SETNULL on a non-nullable column becomes
     * CASCADE, since such a column cannot be set to null.
     */
    private int tuneOnDelete(Column col) {
        int onDelete = col.getOnDeleteAction();
        // 不可空字段无法置空，改为级联删除
        if (onDelete == Column.ON_DELETE_SETNULL) {
            if (!col.isNullable()) {
                onDelete = Column.ON_DELETE_CASCADE;
            }
        }
        return onDelete;
    }

    /**
     * Prepares all six statements once, saves every entry of columns in list order with the full
     * update, and closes the statements afterwards. A failure on one column stops the loop,
     * leaving earlier writes on the connection.
     */
    public void updateColumns(int tableId) throws Exception {
        try (PreparedStatement pstmtInsert = conn.prepareStatement(SQL_COLUMN_INSERT);
             PreparedStatement pstmtUpdate = conn.prepareStatement(SQL_COLUMN_UPDATE);
             PreparedStatement pstmtUpdateUIOnly = conn.prepareStatement(SQL_COLUMN_UPDATE_UIONLY);
             PreparedStatement pstmtDelete = conn.prepareStatement(SQL_COLUMN_DELETE);
             PreparedStatement pstmtSelect = conn.prepareStatement(SQL_COLUMN_SELECT_BY_NAME);
             PreparedStatement pstmtOrderUpdate = conn.prepareStatement(SQL_COLUMN_ORDER_UPDATE)
        ) {
            for (MetaColumn metaColumn : columns) {
                saveColumn(metaColumn, tableId, pstmtInsert, pstmtUpdate, pstmtUpdateUIOnly, pstmtDelete, pstmtSelect, pstmtOrderUpdate, false);
            }
        }

    }

    /**
     * Saves a single column for an already stored table, with a choice of UI-only update. It uses
     * adTable.getId() as the table id, so the table must already have its real id.
     */
    public int saveColumn(MetaColumn metaColumn, boolean uiOnly) throws Exception {

        int tableId = adTable.getId();
        try (PreparedStatement pstmtInsert = conn.prepareStatement(SQL_COLUMN_INSERT);
             PreparedStatement pstmtUpdate = conn.prepareStatement(SQL_COLUMN_UPDATE);
             PreparedStatement pstmtUpdateUIOnly = conn.prepareStatement(SQL_COLUMN_UPDATE_UIONLY);
             PreparedStatement pstmtDelete = conn.prepareStatement(SQL_COLUMN_DELETE);
             PreparedStatement pstmtSelect = conn.prepareStatement(SQL_COLUMN_SELECT_BY_NAME);
             PreparedStatement pstmtOrderUpdate = conn.prepareStatement(SQL_COLUMN_ORDER_UPDATE);
        ) {
            return saveColumn(metaColumn, tableId, pstmtInsert, pstmtUpdate, pstmtUpdateUIOnly, pstmtDelete, pstmtSelect, pstmtOrderUpdate, uiOnly);
        }
    }

    /**
     * Delegates to TableManager; no database query is made here.
     */
    private int findLimitValueGroupId(String limitValueGroupName) {
        return manager.getLimitValueGroupId(limitValueGroupName);
    }

    /**
     * Returns the live list, so changes made by callers affect what updateColumns saves.
     */
    public List<MetaColumn> getAllColumns() {
        return columns;
    }

    public Table getTable() {
        return adTable;
    }

    /**
     * Loads the database structure, re-reads the definition from TableManager, then merges both
     * into columns. A table without metadata needs a category first.
     */
    public void prepareMetadata() throws Exception {
        finder = new SimilarColumnFinder(manager);
        dbTable = isSQLTable ? loadFromSQL() : loadFromDB();

        // Re-read so that metadata created since construction is picked up; the AK name is
        // refreshed with it.
        adTable = (TableImpl) manager.getTable(tableOrView);
        if (adTable == null) {
            if (category == null) {
                throw new NDSRuntimeException("Need table category value");
            }
            createAdTable();
        } else {
            // An existing table keeps its own category, overriding any value given to
            // setTableCategory.
            this.category = adTable.getCategory();
            akColumnName = adTable.getAlternateKey().getName();
        }

        composeMetaColumns();
    }

    /**
     * Builds columns from stored metadata first, each paired with its database column by name, and
     * then adds generated columns for database columns with no metadata.
     */
    private void composeMetaColumns() {
        columns = new ArrayList();
        LinkedHashMap<String, DBColumn> dbCols = dbTable.getColumns().stream().collect(Collectors.toMap(
                DBColumn::getName,
                Function.identity(),
                (e1, e2) -> e2,
                LinkedHashMap::new
        ));
        adTable.getAllColumns().forEach(col -> {
            MetaColumn metaColumn = new MetaColumn();
            metaColumn.setAdColumn((ColumnImpl) col);
            metaColumn.setDbColumn(dbCols.get(col.getName()));
            // A negative id means the column exists only in memory, so it counts as changed.
            boolean isChanged = col.getId() < 0;
            metaColumn.setChanged(isChanged);
            dbCols.remove(col.getName());

            columns.add(metaColumn);
        });
        // Whatever remains in dbCols has no metadata, so createColumnImpl guesses its attributes.
        dbCols.values().forEach(dbCol -> {
            MetaColumn metaColumn = new MetaColumn();
            ColumnImpl col = createColumnImpl(dbCol);
            metaColumn.setChanged(col.getId() < 0);
            metaColumn.setAdColumn(col);
            metaColumn.setDbColumn(dbCol);
            columns.add(metaColumn);
        });
        // Sorting by the MetaColumn order before renumbering makes the new display orders follow
        // that sort. List.sort is stable, so ties keep their insertion order.
        columns.sort(Comparator.comparingInt(MetaColumn::getOrderNo));

        //非通用字段按排序重新编排显示顺序,数据库中已不存在的字段标记删除
        for (int i = 0; i < columns.size(); i++) {
            ColumnImpl adColumn = columns.get(i).getAdColumn();
            // Common columns keep their fixed orders. Every other column gets ten times its
            // 1-based position; for example the third entry after sorting gets 30, even if a
            // common column sits before it.
            if (Arrays.stream(MetaUtils.COMMON_COLUMNS).noneMatch(c -> adColumn.getName().equalsIgnoreCase(c))) {
                adColumn.setDisplayOrder(10 * (i + 1));
            }
            // Virtual columns have no database counterpart, so they are never marked deleted for
            // lacking one.
            if (!adColumn.isVirtual()) {
                if (columns.get(i).getDbColumn() == null) {
                    //ad_column存在，而数据库表已删除此字段, 标记删除
                    columns.get(i).setDeleted(true);
                }
            }
        }

    }

    /**
     * Builds an extra non-modifiable trigger-filled column named by the expression TABLE.ID+1000.
     * It sits at display order 1000 with an hr display setting.
     */
    private ColumnImpl createLogHRColumn() {
        int colId = MetaUtils.createAdColumnId();
        ColumnImpl col = new ColumnImpl(colId, adTable, dbTable.getName() + ".ID+1000", "Log", Types.VARCHAR, true);
        col.setMask("0010001001");
        col.setDisplayOrder(1000);
        col.setModifiable(false);
        col.setObtainManner("trigger");
        col.setLength(30);
        col.setDisplaySetting(new DisplaySetting("hr"));
        return col;
    }

    /**
     * Derives a full column definition from a database column. Most attributes are copied from the
     * most similar existing column, then adjusted by the database type, nullability, keys and
     * indexes.
     */
    public ColumnImpl createColumnImpl(DBColumn dbCol) {
        if (finder == null) {
            finder = new SimilarColumnFinder(manager);
        }
        //通过命名规范和关联字段，猜测ColumnName的含义，添加中文含义
        ColumnImpl likeColumn = finder.findMostSimilarColumn(dbCol, tableOrView, dictionary);

        int colId = MetaUtils.createAdColumnId();
        SQLType sqlType = null;
        try {
            // The database type is lower-cased before conversion; any conversion failure is
            // rethrown as NDSRuntimeException.
            sqlType = TypeConverterFactory.getInstance().getConverter().convert(dbCol.getType().toLowerCase());
        } catch (Exception ex) {
            throw new NDSRuntimeException(ex.getLocalizedMessage(), ex);
        }
        int type = sqlType.getType();
        int length = sqlType.getLength();
        int scale = sqlType.getScale();
        // The AK and PK checks ignore case; the PK is recognised only by the name ID.
        boolean isAK = dbCol.getName().equalsIgnoreCase(akColumnName);
        boolean isPK = dbCol.getName().equalsIgnoreCase("ID");
        // An alternate key is never nullable, even when the database column allows nulls.
        ColumnImpl col = new ColumnImpl(colId, adTable, dbCol.getName(), likeColumn.getDescription(locale), type, (!isAK) && dbCol.isNull());
        // AK, a database index or an indexed similar column makes the column indexed. ID is
        // excluded afterwards.
        boolean isIndexed = isAK || dbCol.isIndex() || likeColumn.isIndexed();
        if (isPK) {
            isIndexed = false;
        }
        col.setIsIndexed(isIndexed);
        if (isAK) {
            col.setIsAlternateKey(true);
            col.setIsDisplayKey(true);
        }

        col.setIsUpperCase(likeColumn.isUpperCase());
        String onDA = null;
        // The on-delete action follows the similar column, with SETNULL turned into CASCADE when
        // this column is not nullable. With no match the column's own default is kept.
        int onDeleteAction = likeColumn.getOnDeleteAction();
        switch (onDeleteAction) {
            case Column.ON_DELETE_NOACTION:
                onDA = "NOACTION";
                break;
            case Column.ON_DELETE_SETNULL:
                onDA = col.isNullable() ? "SETNULL" : "CASCADE";
                break;
            case Column.ON_DELETE_CASCADE:
                onDA = "CASCADE";
                break;
        }
        if (onDA != null) {
            col.setOnDeleteAction(onDA);
        }
        // The stat size is copied only when positive, so a zero or negative value leaves the
        // column default.
        int statSize = likeColumn.getStatSize();
        if (statSize > 0) {
            col.setStatSize(statSize);
        }

        // The database length wins when positive; otherwise the similar column's length is used.
        // The scale always comes from the database.
        col.setLength(dbCol.getLength() > 0 ? dbCol.getLength() : likeColumn.getLength());
        col.setScale(dbCol.getScale());
        // The similar column's display setting is reused only when its type and length equal the
        // converted type; otherwise a fresh setting is derived from this column.
        if (likeColumn.getSQLType() == type && likeColumn.getLength() == length) {
            col.setDisplaySetting(likeColumn.getDisplaySetting());
        } else {
            DisplaySetting ds = new DisplaySetting(col);
            col.setDisplaySetting(ds);
        }

        String mask;
        // The nullable-column mask overrides the similar column's mask only for database-nullable
        // columns, and only after setNullableMask has been called.
        if (dbCol.isNull() && nullColumnMask != null) {
            //存在可空掩码
            mask = nullColumnMask;
        } else {
            mask = likeColumn.getMask();
        }
        // The mask is edited by character position, so it needs at least six characters.
        char[] chars = mask.toCharArray();

        // Positions 4 and 5 are set for the AK or an indexed column.
        if (isAK || col.isIndexed()) {
            chars[4] = '1';
            chars[5] = '1';
        }
        // Positions 0 to 3 are set when either the metadata or the database says the column is not
        // nullable.
        if (!col.isNullable() || !dbCol.isNull()) {
            chars[0] = '1';
            chars[1] = '1';
            chars[2] = '1';
            chars[3] = '1';
        }

        mask = new String(chars);

        // ID gets an all-zero mask, replacing every position set above.
        if (isPK) {
            mask = "0000000000";
        }

        col.setMask(mask);
        // A new table takes the similar column's order. An existing table takes the next slot
        // below 1000.
        if (adTable == null || adTable.getId() <= 0) {
            col.setDisplayOrder(likeColumn.getDisplayOrder());
        } else {
            //通用字段等已占据显示顺序<1000, 业务字段从10顺递进
            OptionalInt max = adTable.getAllColumns().stream().mapToInt(Column::getDisplayOrder).filter(i -> (i < 1000)).max();
            // Orders of 1000 and above are ignored. For example existing orders 10, 20 and 1010
            // give 30, and no order below 1000 gives 10.
            if (max.isPresent()) {
                col.setDisplayOrder(max.getAsInt() + 10);
            } else {
                col.setDisplayOrder(10);
            }
        }

        // The reference table and column are copied together, and only when the similar column has
        // a reference column.
        if (likeColumn.getReferenceColumn() != null) {
            col.setReferenceTable(likeColumn.getReferenceTable());
            col.setReferenceColumn(likeColumn.getReferenceColumn());
        }
        col.setIsValueLimited(likeColumn.isValueLimited());
        if (likeColumn.isValueLimited()) {
            col.setValues(likeColumn.getLimitValueGroupName(), likeColumn.getValues(TableManager.getDefaultSysLocale()));
        }
        // The column counts as modifiable when either of the two edit flags is set in the final
        // mask.
        col.setModifiable(col.isMaskSet(Column.MASK_CREATE_EDIT) || col.isMaskSet(Column.MASK_MODIFY_EDIT));

        String obtainManner = likeColumn.getObtainManner();
        // A trigger-filled manner is kept only for non-modifiable columns. Editable ones get
        // object when referencing a table, select when their values are limited, and byPage
        // otherwise.
        if ("trigger".equalsIgnoreCase(obtainManner) && col.getModifiable()) {
            if (col.getReferenceTable() != null) {
                obtainManner = "object";
            } else {
                if (col.isValueLimited()) {
                    obtainManner = "select";
                } else {
                    obtainManner = "byPage";
                }
            }
        }
        col.setObtainManner(obtainManner);
        col.setErrorMessage(likeColumn.getErrorMessage());
        col.setValueInterpreter(likeColumn.getValueInterpeter());
        col.setSubTotalMethod(likeColumn.getSubTotalMethod());
        col.setComment("");
        col.setJSONProps(likeColumn.getJSONProps());
        col.setRegExpresion(likeColumn.getRegExpression());
        col.setAliasName(likeColumn.getAliasName(false));
        // Fixed defaults are set for these three names, matched case-insensitively.
        if (col.getName().equalsIgnoreCase("ad_client_id")) {
            col.setDefaultValue("$AD_Client_ID$");
        } else if (col.getName().equalsIgnoreCase("ad_org_id")) {
            col.setDefaultValue("$AD_ORG_ID$");
        } else if (col.getName().equalsIgnoreCase("isactive")) {
            col.setDefaultValue("Y");
        }

        return col;
    }

    /**
     * Builds a fresh in-memory definition for a table without metadata. It sets category, order,
     * name, suggested description, mask and parent, then generates every column from dbTable.
     */
    private void createAdTable() {
        TableImpl table = new TableImpl(MetaUtils.createAdTableId());
        // The field is set before the columns are built, because createColumnImpl reads adTable.
        this.adTable = table;
        table.setCategory(category);
        Optional<Table> max = category.getTables().stream().max(Comparator.comparing(Table::getOrder));
        // The new table goes ten after the highest order in its category, or gets 10 when the
        // category is empty.
        table.setOrder(max.isPresent() ? max.get().getOrder() + 10 : 10);
        table.setName(dbTable.getName());
        table.setDescription(MetaUtils.suggestTableDesc(dbTable.getName(), manager, dictionary));
        // SQL-defined tables get mask Q, and all others get AMDQ.
        table.setMask(isSQLTable ? "Q" : "AMDQ");
        table.setModifiedDate(new QDate(System.currentTimeMillis()));
        table.setIsBig(false);
        table.setIsDropdown(false);

        // String.replace removes every occurrence of ITEM, so ORDERITEM looks for ORDER. A match
        // becomes the parent and hides this table from the menu.
        if (dbTable.getName().endsWith("ITEM")) {
            Table ptable = manager.findTable(dbTable.getName().replace("ITEM", ""));
            if (ptable != null) {
                table.setParentTableId(ptable.getId());
                table.setIsMenuObject(false);
            }
        }
        // Without a parent, the table gets a TABLE_LIST security directory and a menu entry.
        if (table.getParentTableId() < 0) {
            table.setSecurityDirectory(dbTable.getName() + "_LIST");
            table.setIsMenuObject(true);
        }

        //猜测AK字段
        akColumnName = MetaUtils.findAK(dbTable, manager);

        // Collects all columns named in any index, excluding the common columns, so the loop can
        // mark them indexed.
        Set<String> indexColumns = dbTable.getIndices().stream().map(DBIndex::getColumns).flatMap(Collection::stream).filter(col -> Arrays.stream(MetaUtils.COMMON_COLUMNS).noneMatch(c -> c.equalsIgnoreCase(col))).collect(Collectors.toSet());
        HashMap<String, Integer> commonColumnOrders = new HashMap<>();
        HashMap<String, String> commonColumnMasks = new HashMap<>();
        // The three common-column arrays are read in parallel by position, so they must have the
        // same length and order.
        for (int i = 0; i < MetaUtils.COMMON_COLUMNS.length; i++) {
            commonColumnOrders.put(MetaUtils.COMMON_COLUMNS[i], MetaUtils.COMMON_COLUMNS_ORDER[i]);
            commonColumnMasks.put(MetaUtils.COMMON_COLUMNS[i], MetaUtils.COMMON_COLUMNS_MASK[i]);
        }
        // An AtomicBoolean is used because the flag is set inside the lambda below.
        AtomicBoolean findLogColumns = new AtomicBoolean(false);
        // Columns are generated in database order. An AK is then moved to order 9, and common
        // columns take their fixed order, with an exact-case name match.
        dbTable.getColumns().forEach(dbCol -> {
            ColumnImpl col = createColumnImpl(dbCol);
            if (col.isAlternateKey()) {
                //AK 优先显示
                col.setDisplayOrder(9);
            }

            //索引也设成indexed
            if (indexColumns.contains(col.getName())) {
                col.setIsIndexed(true);
            }
            // A common column with an order above 1000 triggers the extra Log column after the
            // loop.
            Integer order = commonColumnOrders.get(col.getName());
            if (order != null) {
                col.setDisplayOrder(order);
                if (order > 1000) {
                    findLogColumns.set(true);
                }
            }
            // A common column's fixed mask applies only when the database column is nullable;
            // otherwise the computed mask stays.
            String mask = commonColumnMasks.get(col.getName());
            if (Validator.isNotNull(mask)) {
                if (dbCol.isNull()) {
                    col.setMask(mask);
                }
            }

            table.addColumn(col);
        });
        if (findLogColumns.get()) {
            //存在显示顺序>1000的通用字段时，创建Log字段
            table.addColumn(createLogHRColumn());
        }
    }

    /**
     * Overrides the stored ad_sql script for both loading the structure and saving the props.
     */
    public void setSQLProp(String sql) {
        this.sqlScript = sql;
    }

    /**
     * Merges the SQL script into the existing props JSON under the key sql and keeps all other
     * keys. Props that are not valid JSON fail the save with a RuntimeException.
     */
    private void updateSQLProp(int tableId) throws Exception {
        String adSQL = sqlScript != null ? sqlScript : AdSqlUtils.getValue(tableOrView.toLowerCase(), conn);
        String props = engine.doQueryString("select props from ad_table where id=?", new Object[]{tableId}, conn);

        JSONObject propJson = null;
        // Empty or null props start a new JSON object.
        if (Validator.isNotNull(props)) {

            try {
                propJson = new JSONObject(props);
            } catch (Throwable ex) {
                log.error("Fail to parse props of ad_table id={}, {}", tableId, props, ex);
                throw new RuntimeException("props of ad_table:" + tableId + " is not a valid jsonobject:" + ex.getMessage());
            }

        } else {
            propJson = new JSONObject();
        }
        propJson.put("sql", adSQL);

        engine.executeUpdate("update ad_table set props=? where id=?", new Object[]{propJson.toString(), tableId}, conn);
    }

    /**
     * Derives the structure of an SQL-defined table from its selection list. It requires at least
     * one column and a column named ID.
     */
    private DBTable loadFromSQL() throws Exception {
        String adSQL = sqlScript == null ? AdSqlUtils.getValue(tableOrView.toLowerCase(), conn) : sqlScript;
        if (Validator.isNull(adSQL)) {
            throw new NDSRuntimeException("Not found ad_sql#" + tableOrView);
        }
        SqlContext context = new SqlContext();
        // The script is bound against the user's session before parsing, and only the bound SQL
        // text is analysed.
        context.setQuerySession(userWeb.getSession());
        SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(context);
        String sql = sqlSourceBuilder.parse(adSQL).getBoundSql().getSql();

        DBTable table = new DBTable(tableOrView, false);

        TypeConverterFactory.getInstance().getConverter();
        // Column names, types, lengths and scales come from parsing the bound SQL; an empty result
        // throws a localized message.
        List<SelectionColumn> columnSchemas = MetaUtils.parseSelectionColumns(sql);
        if (columnSchemas.size() == 0) {
            throw new NDSRuntimeException(MessagesHolder._x("sql_table_no_column"));
        }
        columnSchemas.forEach(selectionColumn -> {

            Column adColumn = selectionColumn.getAdColumn();

            String colName = selectionColumn.getName().toUpperCase();
            String colType = selectionColumn.getDBType(false);
            // Names are upper-cased, and the length is passed as both length and precision. Every
            // column except ID is nullable.
            DBColumn col = DBColumn.parse(colName, colType, selectionColumn.getLength(), selectionColumn.getLength(), selectionColumn.getScale(), !colName.equals("ID"));
            // A reference table is copied only from columns that map to existing metadata with a
            // reference.
            if (adColumn != null) {
                Table referenceTable = adColumn.getReferenceTable();
                if (referenceTable != null) {
                    col.setRefTable(referenceTable.getName());
                }
            }
            table.getColumns().add(col);
        });

        // The ID check compares against upper-cased names, so any spelling of id in the script
        // passes.
        if (table.getColumns().stream().noneMatch(col -> col.getName().equals("ID"))) {
            throw new NDSRuntimeException(MessagesHolder._x("sql_table_need_id_column"));
        }

        //名称以ID结尾的列（ID除外）设为索引列
        table.getColumns().stream().filter(col -> !col.getName().equalsIgnoreCase("ID") && col.getName().endsWith("ID")).forEach(col -> col.setIndex(true));
        // Every other column whose upper-cased name ends with ID is marked indexed, for example
        // CUSTOMER_ID but not ID itself.
        return table;
    }

    /**
     * Reads a table or view from the Oracle data dictionary views of the current schema: columns,
     * foreign keys and indexes.
     */
    private DBTable loadFromDB() throws Exception {
        // Synonyms are rejected, and a VIEW object type marks the DBTable as a view.
        String dbType = engine.doQueryString("select object_type from user_objects where object_name=?", new Object[]{tableOrView}, conn);
        if ("SYNONYM".equalsIgnoreCase(dbType)) {
            throw new NDSRuntimeException("Not support synonym currently: " + tableOrView);
        }
        DBTable table = new DBTable(tableOrView, "VIEW".equalsIgnoreCase(dbType));
        List<ResultSet> rstStash = new ArrayList<>();
        // Each row holds name, type, character length, precision, scale and nullability, read by
        // position in that order.
        JSONArray objects = engine.doQueryJSONArray("SELECT COLUMN_NAME , DATA_TYPE ,CHAR_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE FROM USER_TAB_COLUMNS WHERE table_name = ?",
                new Object[]{tableOrView.toUpperCase()}, conn);
        HashMap<String, String> fkColumns = new HashMap<>();
        // Maps each foreign-key column to the table its constraint references. That name becomes
        // the column's reference table.
        engine.doQueryJSONArray("SELECT a.column_name,c_pk.table_name r_table_name  FROM user_cons_columns a  JOIN user_constraints c ON  a.constraint_name = c.constraint_name  JOIN user_constraints c_pk ON  c.r_constraint_name = c_pk.constraint_name WHERE c.constraint_type = 'R'   AND a.table_name = ?",
                new Object[]{tableOrView.toUpperCase()}, conn).forEach(r -> {
            fkColumns.put(((JSONArray) r).getString(0), ((JSONArray) r).getString(1));
        });
        for (int i = 0; i < objects.length(); i++) {
            JSONArray row = objects.getJSONArray(i);
            int idx = 0;
            String colName = row.getString(idx++);
            String colType = row.getString(idx++);
            int length = row.getInt(idx++);
            int precision = row.optInt(idx++, 0);
            // The length is raised to the precision when smaller; for example a NUMBER with
            // character length 0 and precision 10 gets length 10.
            if (length < precision) {
                length = precision;
            }
            int scale = row.optInt(idx++, 0);
            // A missing precision or scale becomes 0, and a missing nullability counts as
            // nullable.
            boolean nullable = Tools.getYesNo(row.optString(idx++, "Y"), true);
            DBColumn col = DBColumn.parse(colName, colType, length, precision, scale, nullable);
            String refTable = fkColumns.get(col.getName());
            if (Validator.isNotNull(refTable)) {
                col.setRefTable(refTable);
            }
            table.getColumns().add(col);
        }

        // The table is rejected when exactly one column is NOT NULL. Zero or several NOT NULL
        // columns pass this check.
        if (table.getColumns().stream().filter(col -> !col.isNull()).count() == 1) {
            throw new NDSRuntimeException("Need at least one not null column besides ID");
        }

        HashSet<String> indexColumns = new HashSet<>();
        String sql = ResourceUtil.getResourceAsString("templates/index.sql", "UTF-8");      //查询字段是否有索引
        // The table name is inserted into the template as text, with single quotes doubled for the
        // SQL literal.
        sql = StringUtils.replace(sql, "$PARAM$", tableOrView.replace("'", "''"));
        engine.doQueryJSONArray(sql, new Object[]{}, conn).forEach(r -> {
            JSONArray row = (JSONArray) r;
            DBIndex idx = new DBIndex();
            idx.setName(row.getString(0));
            // Each row gives the index name, a uniqueness flag compared with UNIQUE, and a
            // comma-separated column list split without trimming.
            idx.setUnique(row.getString(1).equalsIgnoreCase("UNIQUE"));
            idx.setColumns(Arrays.asList(row.getString(2).split(",")));
            table.getIndices().add(idx);
            indexColumns.addAll(idx.getColumns());
        });
        // Columns other than ID that appear in any index are marked indexed.
        table.getColumns().stream().filter(col -> !col.getName().equalsIgnoreCase("ID") && indexColumns.contains(col.getName())).forEach(col -> col.setIndex(true));
        return table;
    }
}
