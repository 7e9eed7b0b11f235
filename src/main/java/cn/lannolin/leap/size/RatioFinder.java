/*
 * Builds a size-ratio response for each item-table row of one master object. getSizeRatios first
 * calls loadRatioRows, which queries the distinct non-product column value combinations. For each
 * combination and each model match, it reads a Redis hash or, on a miss, runs the match's SQL,
 * groups the rows by product-column key and writes them back to Redis with an expiry. It then
 * queries the item rows, turns each into a RowRequest, and resolves it against the loaded
 * CategoryRatio list. That list is instance state written by the load step and read by the lookup
 * step, so loading has to come first.
 */
package cn.lannolin.leap.size;

import cn.lannolin.leap.size.constant.RowTypeEnum;
import cn.lannolin.leap.size.dto.ItemTableSizeRatioDef;
import cn.lannolin.leap.size.dto.RatioRequest;
import cn.lannolin.leap.size.dto.RatioResponse;
import cn.lannolin.leap.size.dto.RowRatio;
import cn.lannolin.leap.size.dto.RowRequest;
import cn.lannolin.leap.size.dto.SizeRatioModel;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.Tools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 获取SizeRatios.
 *
 */
public class RatioFinder {
    private static final Logger log = LoggerFactory.getLogger(RatioFinder.class);
    private RatioRequest request;
    private TableManager manager;
    private Table itemTable;
    private Table masterTable;
    private SizeRatioModel model;
    private ItemTableSizeRatioDef itemTableSizeRatioDef;
    private UserWebImpl userWeb;
    private Connection conn;
    private Jedis jedis;

    /**
     * Holds one entry per pair of non-product value combination and model match, in load order;
     * locateRatioRow searches it in that order, so earlier entries win.
     */
    private ArrayList<CategoryRatio> categoryRatioList = new ArrayList<>();
    /**
     * nonePdtColsKey is the ':'-joined non-product values the entry was loaded for, and ratios
     * maps a product-column key to its RowRatio.
     */
    private class CategoryRatio {
        SizeRatioModel.RowMatch rowMatch;
        String nonePdtColsKey;
        Map<String, RowRatio> ratios;
    }

    /**
     *
     * @param request request
     * @param userWeb web user
     * @param conn database connection
     * @param jedis redis connection
     */
    public RatioFinder(RatioRequest request, UserWebImpl userWeb, Connection conn, Jedis jedis) {
        this.request = request;
        manager = TableManager.getInstance();
        // Both tables are resolved by name through the TableManager singleton; the ratio model is
        // then built from the ratio table named by the item table's size-ratio definition.
        itemTable = manager.findTable(request.getItemTable());
        masterTable = manager.findTable(request.getMasterTable());
        itemTableSizeRatioDef = new ItemTableSizeRatioDef(itemTable);

        model = new SizeRatioModel(itemTableSizeRatioDef.getRatioTable());
        this.userWeb = userWeb;
        this.conn = conn;
        this.jedis = jedis;
    }

    /**
     * Get SizeRatios.
     * @return The instance of RatioReponse
     */
    public RatioResponse getSizeRatios() throws Exception {
        // Has to run before locateRatioRow is used, because the row lookups only read
        // categoryRatioList.
        loadRatioRows();
        ArrayList<RowRequest> rowRequests = createRowRequests();

        //过滤得到表匹配的SizeRatios. 每个表可能会有多个match, 匹配SizeRows
        RatioResponse response = new RatioResponse();
        response.setRequestId(request.getRequestId());
        response.setRowType(model.getType());
        rowRequests.forEach(rReq -> {
            RowRatio row = locateRatioRow(rReq);
            response.addSizeRatio(rReq.getRowKey(), row, model.getType());
        });

        return response;
    }

    /**
     * An entry applies only when the request's non-product key equals the entry's own key; its
     * product key is then looked up, and the first non-null hit is returned. For example, if
     * match0 and match1 both carry key "3:red" but only match1 holds product key "12", match1's
     * ratio is returned. With no hit, the no-ratio constant for the model type is returned.
     */
    private RowRatio locateRatioRow(RowRequest req) {
        for (CategoryRatio categoryRatio : categoryRatioList) {
            if (categoryRatio.nonePdtColsKey.equals(categoryRatio.rowMatch.getNonePdtColumnsKey(req))) {
                String pdtColumnsKey = categoryRatio.rowMatch.getPdtColumnsKey(req);
                RowRatio rowRatio = categoryRatio.ratios.get(pdtColumnsKey);
                if (rowRatio != null) {
                    return rowRatio;
                }
            }
        }

        return model.getType() == RowTypeEnum.SingleSizeColumn ? RowRatio.NO_SIZE_RATIO_BY_SINGLE_COL : RowRatio.NO_SIZE_RATIO_BY_MULTIPLE_COL;
    }

    /**
     * Each result row is laid out as one cell per srKey column, followed by one cell per reqMap
     * key in key-set order. With two key columns and three reqMap keys, cells 0-1 form the row key
     * and cells 2-4 are the values.
     */
    private ArrayList<RowRequest> createRowRequests() {
        QueryUtils.SQLWithParams sqlWithParams = itemTableSizeRatioDef.getRowRequestSQLWithParams(request.getObjectId(), masterTable, request.getItemTableFilter(), request.getSrKeys(), userWeb.getSession());
        JSONArray rows = QueryEngine.getInstance().doQueryJSONArray(sqlWithParams.getSQL(), sqlWithParams.getParams(), conn);
        int pdtTableId = manager.getTable("m_product").getId();
        int storeTableId = manager.getTable("c_store").getId();

        ArrayList<RowRequest> requests = new ArrayList<>();

        ArrayList<Column> srKeyColumns = itemTableSizeRatioDef.getSrKeyColumns();
        ArrayList<String> reqMapKeys = new ArrayList<>(itemTableSizeRatioDef.getReqMap().keySet());
        rows.forEach(r -> {
            JSONArray row = (JSONArray) r;
            RowRequest req = new RowRequest();
            String[] rowKeys = new String[srKeyColumns.size()];
            //rowKey
            int idx = 0;
            for (idx = 0; idx < rowKeys.length; idx ++ ) {
                // A missing cell becomes the text "null", so a key of 12 and an empty key give the
                // row key "12_null".
                rowKeys[idx] = row.optString(idx, "null");
            }
            req.setRowKey(String.join("_", rowKeys));

            //NonePdtColumnValues
            for (int i=0; i<reqMapKeys.size(); i++) {
                String key = reqMapKeys.get(i);
                // idx carries on from the key loop, so the first value cell is at rowKeys.length.
                req.setValue(key, row.get(idx ++));
            }

            //PdtColumn and StoreColumn values
            for (int colIndex = 0; colIndex < srKeyColumns.size(); colIndex ++ ) {
                Column column = srKeyColumns.get(colIndex);
                if (column.getReferenceTable() != null) {
                    int refTableId = column.getReferenceTable().getId();
                    if (refTableId == pdtTableId) {
                        req.setPdtId(parseInteger(row.get(colIndex)));
                    } else if (refTableId == storeTableId) {
                        req.setStoreId(parseInteger(row.get(colIndex)));
                    }
                }
            }

            requests.add(req);
        });

        return requests;
    }

    private Integer parseInteger(Object value) {

        if (value == null) {
            return null;
        }

        // Tools.getInt is given -1 as its default, and -1 is mapped to null, so a stored value of
        // -1 also yields null.
        int v = Tools.getInt(value, -1);
        if (v == -1) {
            return null;
        }

        return v;
    }

    /**
     * Each result row becomes an ordered map from non-product column key to a normalised value, in
     * getNonePdtColumnKeys order. Every model match then loads its ratios for that map.
     */
    private void loadRatioRows() throws Exception {
        ArrayList<String> nonePdtColumnKeys = itemTableSizeRatioDef.getNonePdtColumnKeys();
        ArrayList<ColumnLink> nonePdtColumns = itemTableSizeRatioDef.getNonePdtColumns();

        QueryUtils.SQLWithParams ratioCacheKeySQLWithParams = itemTableSizeRatioDef.getRatioCacheKeySQLWithParams(request.getObjectId(), masterTable, userWeb.getSession());
        JSONArray rows = QueryEngine.getInstance().doQueryJSONArray(ratioCacheKeySQLWithParams.getSQL(), ratioCacheKeySQLWithParams.getParams(), conn);
        rows.forEach(row -> {
            LinkedHashMap<String, String> kvs = new LinkedHashMap<>();
            String val;
            for (int i = 0; i < nonePdtColumnKeys.size(); i ++ ) {
                if (nonePdtColumnKeys.size() == 1 ) { //when nonePdtColumnKeys size is 1, the SQL's return value is not JSONArray.
                    // With a single key, the row itself is the value and the type comes from the
                    // first column link.
                    val = getColumnValue(row, nonePdtColumns.get(0).getLastColumn().getType());
                } else {
                    val = getColumnValue(((JSONArray)row).optString(i), nonePdtColumns.get(i).getLastColumn().getType());
                }
                kvs.put(nonePdtColumnKeys.get(i), val);
            }
            model.getMatches().forEach(match -> loadRowMatchRatios(match, kvs));
        });
    }
    /**
     * Turns a cell into the text used in the Redis key and in nonePdtColsKey; null becomes "null".
     */
    private String getColumnValue(Object value, int columnType) {
        if (columnType == 0) { // column type 0: value is normalized to an int
            // Values of type 0 go through Tools.getInt with -1 as the default.
            return String.valueOf(Tools.getInt(value, -1));
        }

        return value == null ? "null" : value.toString();
    }

    private void loadRowMatchRatios(SizeRatioModel.RowMatch match, LinkedHashMap<String, String> kvs) {
        // Key layout is portal:sr:<schema>:<lower-cased ratio table>:match<index>:<values>, for
        // example portal:sr:s1:sr_tab:match0:3:red.
        StringBuilder sb = new StringBuilder("portal:sr:");
        sb.append(Database.getInstance().getLocalThreadSchema()).append(':')
                .append(itemTableSizeRatioDef.getRatioTable().getName().toLowerCase())
                .append(":match").append(match.getIndex()).append(':');

        // kvs is a LinkedHashMap, so the values are joined in column key order.
        String nonePdtColsKey = String.join(":", kvs.values());
        sb.append(nonePdtColsKey);
        String redisKey = sb.toString();

        CategoryRatio categoryRatio = new CategoryRatio();
        categoryRatio.nonePdtColsKey = nonePdtColsKey;
        categoryRatio.rowMatch = match;
        Map<String, RowRatio> ratios = new HashMap<>();
        categoryRatio.ratios = ratios;

        boolean isSingleSizeColumn = model.getType().getValue().equals(RowTypeEnum.SingleSizeColumn.getValue());
        if (jedis.exists(redisKey)) {
            // On a cache hit, each hash field is a product-column key whose value is RowRatio
            // JSON; the empty-result placeholder is loaded too, under the key "*".
            jedis.hgetAll(redisKey).forEach((k, v) -> {
                RowRatio parsed = new RowRatio(new JSONObject(v));
                ratios.put(k, parsed);
            });
        } else {
            QueryUtils.SQLWithParams sqlWithParams = match.getSQLWithParams(kvs);
            JSONArray objects = QueryEngine.getInstance().doQueryJSONArray(sqlWithParams.getSQL(), sqlWithParams.getParams(), conn);
            // Single-size-column rows are (id, product key, size code, ratio). Rows sharing a
            // product key merge into one RowRatio whose map goes from size code to ratio.
            if (isSingleSizeColumn) {
                objects.forEach(r -> {
                    JSONArray row = (JSONArray) r;
                    int id = row.getInt(0);
                    String pdtCols = row.optString(1);
                    String sizeCode = row.getString(2);
                    // A missing or unparseable ratio counts as 0.
                    float ratio = row.optFloat(3, 0);

                    RowRatio rowRatio = ratios.get(pdtCols);
                    if (rowRatio == null) {
                        rowRatio = new RowRatio();
                        rowRatio.setId(id);
                        rowRatio.setValuesMap(new HashMap<>());
                        ratios.put(pdtCols, rowRatio);
                    }

                    // For ids 7, 5 and 9 under the same product key, the RowRatio ends with id 5.
                    if (id < rowRatio.getId()) { //keep the smallest id of the rows
                        rowRatio.setId(id);
                    }

                    rowRatio.getValuesMap().put(sizeCode, ratio);
                });
            } else {
                // Multi-column rows are id, product key, then one ratio per remaining column, so a
                // row of 6 cells gives a 4-value array. A later row with the same product key
                // replaces the earlier one.
                objects.forEach(r -> {
                    JSONArray row = (JSONArray) r;
                    int id = row.getInt(0);
                    String pdtCols = row.optString(1);
                    float[] valuesByRow = new float[row.length() - 2];
                    for (int i = 0 ; i < valuesByRow.length; i ++ ) {
                        float floatValue = row.optFloat(i + 2, 0);
                        valuesByRow[i] = floatValue;
                    }

                    RowRatio rowRatio = new RowRatio();
                    rowRatio.setId(id);
                    rowRatio.setValuesArray(valuesByRow);

                    ratios.put(pdtCols, rowRatio);
                });
            }

            // Each RowRatio is serialised to JSON text so it can be stored as a Redis hash field.
            HashMap<String, String> vals = new HashMap<>();
            ratios.forEach((k, v) -> {
                String previous = vals.put(k, v.toJSONObject().toString());
            });

            if (vals.size() == 0) { //为了防止无效的查询，添加一条空数据，标志查询是无效的
                RowRatio rr;
                if (isSingleSizeColumn) {
                    rr = RowRatio.NO_SIZE_RATIO_BY_SINGLE_COL;
                } else {
                    rr = RowRatio.NO_SIZE_RATIO_BY_MULTIPLE_COL;
                }
                // Written under "*" so that the key exists on the next load and the empty result
                // comes from Redis instead of a new query.
                vals.put("*", rr.toJSONObject().toString());
            }

            jedis.hmset(redisKey, vals);
        }

        // The entry is added on both the cache-hit and query paths.
        categoryRatioList.add(categoryRatio);

        Integer cacheHours = request.getCacheHours();
        // A null or negative value falls back to 24 hours, which is 86400 seconds; for example, 2
        // gives 7200.
        if (cacheHours == null || cacheHours < 0) {
            cacheHours = 24; //默认24小时
        }

        // The expiry is reset on every load, including cache hits, so a key read regularly keeps
        // being extended.
        jedis.expire(redisKey, cacheHours * 3600);
    }
}
