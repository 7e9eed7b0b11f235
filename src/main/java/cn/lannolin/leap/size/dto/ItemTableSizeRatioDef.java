/*
 * Reads a table's srdef JSON property once, turns it into column links and key columns, and then
 * builds DISTINCT SQL queries over the item table for one master record. The constructor resolves
 * the ratio table and splits the reqmap entries into all links and those not ending on m_product.
 * It also resolves the srkey columns, and it throws when a required piece is absent.
 * getRatioCacheKeySQLWithParams selects only the non-product links, while
 * getRowRequestSQLWithParams selects the srkey columns plus every reqmap link and can add a tuple
 * IN filter. Both return the SQL with a parameter array whose order must match its placeholders.
 */
package cn.lannolin.leap.size.dto;

import cn.lannolin.leap.size.util.SizeMatrixUtils;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单据对应主表记录的有关size ratio的缓存定义
 */
public class ItemTableSizeRatioDef {
    private static final Logger log = LoggerFactory.getLogger(ItemTableSizeRatioDef.class);

    /**
     * Resolved by name through TableManager from srdef.ratiotable; in this class it is only handed
     * out by its getter.
     */
    private Table ratioTable;
    private Table itemTable;

    //除了m_product以外的srkeys
    private ArrayList<ColumnLink> nonePdtColumns;
    /**
     * Lower-cased reqmap keys, held at the same positions as their links in nonePdtColumns so the
     * two lists can be walked in parallel.
     */
    private ArrayList<String> nonePdtColumnKeys;

    // 请求转换map
    private LinkedHashMap<String, ColumnLink> reqMap;
    /**
     * Columns named by srdef.srkey, in array order; this order fixes both the tuple column order
     * in the IN filter and how each "_"-joined key value is split.
     */
    private ArrayList<Column> srKeyColumns;

    public ItemTableSizeRatioDef(Table itemTable) {
        this.itemTable = itemTable;
        var srDef = (JSONObject) itemTable.getJSONProp("srdef");
        if (srDef == null) {
            throw new NDSRuntimeException("Need srdef in props of table " + itemTable.getName());
        }

        var ratiotable = srDef.optString("ratiotable");
        if (ratiotable == null) {
            throw new NDSRuntimeException("Need define ratiotable in " + itemTable.getName() + "'s props");
        }
        this.ratioTable = TableManager.getInstance().findTable(ratiotable);
        if (this.ratioTable == null) {
            throw new NDSRuntimeException("Not found table named as " + ratiotable + " in " + itemTable.getName() + "'s props#ratiotable");
        }
        // getJSONObject throws when reqmap is absent, so reqmap is required just like srkey.
        var reqmap = srDef.getJSONObject("reqmap");
        nonePdtColumns = new ArrayList<ColumnLink>();
        nonePdtColumnKeys = new ArrayList<String>();

        reqMap = new LinkedHashMap<String, ColumnLink>();
        reqmap.keySet().forEach(key -> {
            // The item table name is prefixed, so each reqmap value is read as a path starting at
            // the item table.
            var clink = new ColumnLink(itemTable.getName() + "." + reqmap.getString(key));
            reqMap.put(key, clink);
            // Links whose final column belongs to m_product (compared case-insensitively) stay in
            // reqMap but are left out of both non-product lists.
            if (!clink.getLastColumn().getTable().getName().equalsIgnoreCase("m_product")) {
                nonePdtColumns.add(clink);
                nonePdtColumnKeys.add(key.toLowerCase());
            }
        });

        srKeyColumns = new ArrayList<>();
        srDef.getJSONArray("srkey").forEach(e -> {
            // A name not found in the item table aborts construction, so srKeyColumns never holds
            // null.
            var col = itemTable.getColumn((String) e);
            if (col == null) {
                throw new NDSRuntimeException("Not found column " + e + " in table " + itemTable.getName());
            }
            srKeyColumns.add(col);
        });
    }

    /**
     * 构造获取row response可能用到key的查询
     * select distinct m_product.m_warehouse_id
     *              m_product.m_product_id.m_vendor_id
     *              m_product.m_product_id.gender
     * from po_poline
     * where po_poline.{引用主表的字段} = objectId
     * @param masterTable 单据对应的订单表
     * @param querySession queryengine 会话
     */
    public QueryUtils.SQLWithParams getRatioCacheKeySQLWithParams(int objectId, Table masterTable, QuerySession querySession){
        var request = QueryEngine.getInstance().createRequest(querySession);
        request.setMainTable(itemTable.getId());
        request.isDistinct(true);

        // 除了m_product以外的srkeys进行distinct
        nonePdtColumns.forEach(columnLink -> {
            // Only the non-product links are selected, so DISTINCT gives one row per combination
            // of their values for the master record.
            request.addSelection(columnLink.getColumnIDs(), false, "");
        });

        var refColumn = SizeMatrixUtils.getRefColumn(masterTable, itemTable);
        request.addParam(refColumn.getId(), "=?");

        // objectId goes after the parameters the request reports for its tables and fills the
        // single ? added for refColumn.
        var params = ArrayUtils.add(request.getSqlTableParameterValues(), objectId);
        return new QueryUtils.SQLWithParams(request.toSQL(), params);
    }

    /**
     * 构造查询row需要的字段
     * select m_warehouse_id,
     *        m_product.m_vendor_id,
     *        m_product.m_product_id.gender,
     *        qty
     * from po_poline
     * where po_poline.{引用主表的字段} = objectId
     *   and (srkey字段) in ((?,?),(?,?))
     * @param srKeyValues 以"_"连接的srkey值, 为null时不按srkey过滤
     */
    public QueryUtils.SQLWithParams getRowRequestSQLWithParams(int objectId, Table masterTable, Expression expr, HashSet<String> srKeyValues, QuerySession querySession){
        var request = QueryEngine.getInstance().createRequest(querySession);
        request.setMainTable(itemTable.getId());
        request.isDistinct(true);

        srKeyColumns.forEach(col -> {
            request.addSelection(col.getId());
        });

        reqMap.forEach((k,v) -> {
            request.addSelection(v.getColumnIDs(), false, "");
        });

        var refColumn = SizeMatrixUtils.getRefColumn(masterTable, itemTable);
        request.addParam(refColumn.getId(), "=?");
        if (expr != null) {
            request.addParam(expr);
        }

        // One slot for objectId plus one per srkey column per key value; 2 srkey columns and 3 key
        // values give 1 + 3*2 = 7 slots.
        Object[] values = new Object[ 1 + (srKeyValues == null ? 0 : srKeyValues.size() * srKeyColumns.size())];
        values[0] = objectId;

        if (srKeyValues != null) {
            // Sets of more than 1000 key values are rejected before any SQL text is built.
            if (srKeyValues.size() > 1000) {
                throw new NDSRuntimeException("Only support 1000 values at most");
            }
            // 循环添加多个srkey的描述
            //m_warehouse_id,m_product.m_vendor_id,m_product.gender in (#v1#,#v2#)
            var joiner = new StringJoiner(",", "(", ")");
            srKeyColumns.forEach(col -> {
                joiner.add(itemTable.getName() + "." + col.getName());
            });

            var sb = new StringBuilder(joiner.toString()).append(" in (");
            // #v1#
            var joiner2 = new StringJoiner(",", "(", ")");
            for (int i=0; i<srKeyColumns.size(); i++) {
                joiner2.add("?");
            }
            // With two srkey columns onePair is "(?,?)", and three key values then give "(t.a,t.b)
            // in ((?,?),(?,?),(?,?))".
            var onePair =  joiner2.toString();

            var joiner3 = new StringJoiner(",");
            for (int i=0; i<srKeyValues.size(); i++) {
                joiner3.add(onePair);
            }
            sb.append(joiner3.toString());
            sb.append(")");

            // The whole tuple filter is added as one raw Expression, and its placeholders are
            // filled from the values array built below.
            var expIn = new Expression(null, sb.toString(), "");
            request.addParam(expIn);

            // Starts at 1 because slot 0 already holds objectId for the refColumn condition; every
            // tuple has the same placeholders, so HashSet order is irrelevant and only the order
            // inside one key value must match srKeyColumns.
            var idx = new AtomicInteger(1);
            srKeyValues.forEach(keyValue -> {
                // With srkey columns (number, string), the key "12_abc" gives 12L and "abc"; a
                // string part that itself contains "_" splits into too many pieces and fails this
                // size check.
                var vals = keyValue.split("_");
                if (vals.length != srKeyColumns.size()) {
                    log.error("Fail to parse to the same size as srkey defined: {}", keyValue);
                    throw new NDSRuntimeException("Fail to parse to the same size as srkey defined:" + keyValue);
                }
                for (int i=0; i<vals.length; i++) {
                    // NUMBER columns are bound as Long, so a non-numeric part raises
                    // NumberFormatException here.
                    values[idx.getAndIncrement()] = (srKeyColumns.get(i).getType() == Column.NUMBER ? Long.parseLong(vals[i]):vals[i]);
                }
            });            
        }


        // Final order is the request's table parameters, then objectId, then the tuple values.
        var params = ArrayUtils.addAll(request.getSqlTableParameterValues(), values);
        return new QueryUtils.SQLWithParams(request.toSQL(), params);
    }

    public Table getRatioTable() {
        return ratioTable;
    }

    public Table getItemTable() {
        return itemTable;
    }

    public ArrayList<ColumnLink> getNonePdtColumns() {
        return nonePdtColumns;
    }

    public ArrayList<String> getNonePdtColumnKeys() {
        return nonePdtColumnKeys;
    }

    public LinkedHashMap<String, ColumnLink> getReqMap() {
        return reqMap;
    }

    public ArrayList<Column> getSrKeyColumns() {
        return srKeyColumns;
    }

}
