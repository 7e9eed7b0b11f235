/*
 * Shared request handling for size-matrix commands. prepare resolves the master table, checks the
 * user's permission on it and reads the document id. It must run before loadServerConfig, which
 * relies on masterTable to find and parse the configuration. Row keys join key column values with
 * underscores: buildRowKeySelection builds the SQL that produces them, and getColumnValuesByRowKey
 * splits them back into typed column values.
 */
package cn.lannolin.leap.size.cmd;

import cn.lannolin.leap.size.dto.ServerConfig;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 尺码矩阵命令的基类: 主表、单据id, 以及尺码矩阵配置(ad_sql)的读取
 */
public abstract class BaseCmdHandler extends CmdHandler {

    /**
     * 单据所在的主表, 请求中的 table
     */
    protected Table masterTable;

    /**
     * 单据id, 请求中的 id 或 objectid
     */
    protected int objectId = -1;

    /**
     * Reads "table" and "id" (or "objectid") of the request, or of its "filters" member when
     * present.
     */
    @Override
    public void prepare(JSONObject jo) throws Exception {
        // The base class prepares first; manager, userWeb and conn used here and below are
        // inherited fields.
        super.prepare(jo);
        // When filters is present, table and id are read only from it, not from the top level.
        if (jo.has("filters")) {
            jo = jo.getJSONObject("filters");
        }
        masterTable = manager.findTable(jo.opt("table"));
        if (masterTable == null) {
            throw new IllegalArgumentException("Invalid request: masterTable not found");
        }
        userWeb.checkPermission(masterTable.getSecurityDirectory(), 1);
        // id wins over objectid; 0 is accepted, and only absent, non-numeric or negative values
        // count as missing.
        objectId = jo.optInt("id", -1);
        if (objectId < 0) {
            objectId = jo.optInt("objectid", -1);
        }
        if (objectId < 0) {
            throw new IllegalArgumentException("Invalid request: id/objectid not found");
        }
    }

    /**
     * 尺码矩阵配置所在的ad_sql名称, 默认取主表扩展属性 smconf
     */
    protected String getConfigAdSQLName() throws Exception {
        // Subclasses may override this to use another ad_sql entry; the cast throws if smconf
        // holds a non-string value.
        return (String) masterTable.getJSONProp("smconf");
    }

    /**
     * 读取 ad_sql 中的尺码矩阵配置(JSON), name 和 masterTable 由系统填写
     */
    protected ServerConfig loadServerConfig(JSONObject jo) throws Exception {
        String confName = getConfigAdSQLName();
        if (Validator.isNull(confName)) {
            throw new NDSRuntimeException("Not found smconf in props of table " + masterTable.getName());
        }
        String conf = AdSqlUtils.getValue(confName, conn);
        if (Validator.isNull(conf)) {
            throw new NDSRuntimeException("Not found ad_sql#" + confName);
        }
        // name and masterTable are overwritten after parsing, so any values stored for them in the
        // JSON are ignored.
        ServerConfig svrConf = JsonUtil.readValue(conf, ServerConfig.class);
        svrConf.setName(confName);
        svrConf.setMasterTable(masterTable.getName());
        return svrConf;
    }

    /**
     * 将行标识按 "_" 拆分为行标识字段的值
     *
     * @param rowKey        e.g. "12_345"
     * @param rowKeyColumns 行标识字段, 与rowKey的各段顺序一致
     * @return key: 小写的字段名, value: 按字段类型转换后的值(空段为null)
     */
    protected LinkedHashMap<String, Object> getColumnValuesByRowKey(String rowKey, ArrayList<String> rowKeyColumns, Table itemTable) {
        // Limit -1 keeps trailing empty segments, so 12_ yields two parts with the second empty,
        // which becomes null below.
        String[] parts = rowKey.split("_", -1);
        // A value containing an underscore adds a segment and makes the count mismatch, so such a
        // row key is rejected.
        if (parts.length != rowKeyColumns.size()) {
            throw new NDSRuntimeException("Invalid rowkey " + rowKey + " for columns " + rowKeyColumns);
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++) {
            Column col = manager.getColumn(itemTable.getName(), rowKeyColumns.get(i));
            if (col == null) {
                throw new NDSRuntimeException("Not found column " + rowKeyColumns.get(i) + " in table " + itemTable.getName());
            }
            // Keys are lower-cased column names, kept in row key order.
            values.put(col.getName().toLowerCase(), toColumnValue(parts[i], col));
        }
        return values;
    }

    /**
     * Numeric columns give Integer when the value is whole and fits, Long when whole but larger,
     * else BigDecimal; e.g. 345 gives Integer 345, 3000000000 a Long, 12.50 a BigDecimal of scale
     * 2; other types stay strings.
     */
    private Object toColumnValue(String part, Column col) {
        if (Validator.isNull(part)) {
            return null;
        }
        if (col.getType() == Column.NUMBER || col.getType() == Column.DATENUMBER) {
            BigDecimal d = new BigDecimal(part);
            // A non-positive scale means no fractional digits, e.g. 1E+3 has scale -3 and becomes
            // 1000.
            if (d.scale() <= 0) {
                try {
                    return d.intValueExact();
                } catch (ArithmeticException e) {
                    return d.longValueExact();
                }
            }
            return d;
        }
        return part;
    }

    /**
     * 行标识的SQL表达式, 如 a.C_STORE_ID||'_'||a.M_PRODUCT_ID
     */
    protected String buildRowKeySelection(ArrayList<String> rowKeyColumns, String tableAlias) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowKeyColumns.size(); i++) {
            if (i > 0) {
                sb.append("||'_'||");
            }
            // Each column is wrapped in to_char so numbers and dates concatenate as text; e.g.
            // columns C_STORE_ID, M_PRODUCT_ID with alias a give
            // to_char(a.C_STORE_ID)||'_'||to_char(a.M_PRODUCT_ID).
            sb.append("to_char(").append(tableAlias).append(".").append(rowKeyColumns.get(i)).append(")");
        }
        return sb.toString();
    }
}
