/*
 * Reads a ratio table's "srmodel" JSON property into a description of how size ratios are found,
 * then produces one parameterised query per match row. The constructor sets the row type, the size
 * and ratio column names, reqMap (request keys to column names) and an ordered list of RowMatch
 * entries. RowMatch is an inner class that reads the outer pdtTable, reqMap, type, column names
 * and the first match, so those must be filled before any match is built.
 */
package cn.lannolin.leap.size.dto;

import cn.lannolin.leap.size.constant.RowTypeEnum;

import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;

@Getter
public class SizeRatioModel {

    private Table table;
    private TableManager manager;
    private Table pdtTable;

    private RowTypeEnum type;

    private String sizeColumn;

    private String ratioColumn;

    private ArrayList<String> ratioColumns;

    private ArrayList<RowMatch> matches;
    private HashMap<String, String> reqMap;


    public SizeRatioModel(Table ratioTable) {
        this.table = ratioTable;
        this.manager = TableManager.getInstance();
        // Used only to decide whether a match column without a suffix is a product column.
        this.pdtTable = manager.getTable("m_product");
        JSONObject srModel = (JSONObject) ratioTable.getJSONProp("srmodel");
        if (srModel == null) {
            throw new NDSRuntimeException("Need srmodel in props of table " + ratioTable.getName());
        }
        type = RowTypeEnum.parseValue(srModel.getString("srtype"));
        if (type == RowTypeEnum.SingleSizeColumn) {
            sizeColumn = srModel.getString("sizecol");
            ratioColumn = srModel.optString("ratiocol");
            if (Validator.isNull(ratioColumn)) {
                // take the first column of type 0 with a scale that follows the size column
                boolean count = false;
                // The scan walks columns in table order and starts counting at the size column
                // itself. The exception below fires only when the size column is not found at all.
                for (Column col : table.getAllColumns()) {
                    if (col.getName().equalsIgnoreCase(sizeColumn)) count = true;
                    if (count && col.getType() == Column.NUMBER && col.getScale() > 0) {
                        ratioColumn = col.getName();
                        break;
                    }
                }
                if (!count) throw new NDSRuntimeException("Not found size ratio column in table " + table.getName());
            }
        } else {
            JSONArray ratiocols = srModel.getJSONArray("ratiocols");
            ratioColumns = new ArrayList<>();
            ratiocols.forEach(ele -> ratioColumns.add(ele.toString()));
        }
        JSONObject reqmap = srModel.getJSONObject("reqmap");
        reqMap = new HashMap<>();
        reqmap.keySet().forEach(key -> reqMap.put(key, reqmap.getString(key)));
        // The matches list must exist before any RowMatch is built, because every RowMatch after
        // the first reads matches.get(0). The AtomicInteger gives the lambda a counter it can
        // change, so indexes run 0, 1, 2 in array order.
        matches = new ArrayList<>();
        AtomicInteger seq = new AtomicInteger();
        srModel.getJSONArray("matches").forEach(ele -> {
            RowMatch row = new RowMatch((JSONArray) ele, seq.getAndIncrement());
            matches.add(row);
        });
    }

    public class RowMatch {
        @Getter private int index;
        @Getter ArrayList<String> nonePdtColumns;
        @Getter ArrayList<String> pdtColumns;
        @Getter ArrayList<String> pdtColumnsNotInList;

        public RowMatch(JSONArray row, int seq) {
            index = seq;
            nonePdtColumns = new ArrayList<>();
            pdtColumns = new ArrayList<>();
            // Entries are lowercased first. "col:pdt" makes a product column and any other suffix
            // a non-product column. A bare name is a product column only when m_product has a
            // column of that name, ignoring case.
            row.forEach(ele -> {
                String col = ((String) ele).toLowerCase();
                String[] col2 = col.split(":");
                if (col2.length > 1) {
                    if (col2[1].equalsIgnoreCase("pdt")) {
                        pdtColumns.add(col2[0]);
                    } else nonePdtColumns.add(col2[0]);
                } else {
                    if (pdtTable.getAllColumns().stream().anyMatch(column -> column.getName().equalsIgnoreCase(col))) {
                        pdtColumns.add(col);
                    } else {
                        nonePdtColumns.add(col);
                    }
                }
            });
            // For every match after the first, this lists the first match's product columns that
            // this match leaves out. For example, a first match with [m_dim1_id, m_dim2_id] and
            // this match with [m_dim1_id] gives [m_dim2_id], which the query then requires to be
            // null.
            pdtColumnsNotInList = new ArrayList<>();
            if (seq > 0) {
                pdtColumnsNotInList.addAll(matches.get(0).pdtColumns);
                pdtColumnsNotInList.removeAll(pdtColumns);
            }
        }

        /**
         * Maps each non-product column back to its request key through reqMap and joins the
         * request values with ':' in column order, so two columns might give "S01:A". A column
         * with no reqMap entry contributes the text "null".
         */
        public String getNonePdtColumnsKey(RowRequest request) {
            return nonePdtColumns.stream().map(col -> {
                String reqMapKey = findReqMapKeyByValue(col);
                if (reqMapKey == null) {
                    return "null";
                }
                return request.getStringValue(reqMapKey, "null");
            }).collect(Collectors.joining(":"));
        }

        public String getPdtColumnsKey(RowRequest request) {
            return pdtColumns.stream().map(col -> {
                String reqMapKey = findReqMapKeyByValue(col);
                if (reqMapKey == null) {
                    return "null";
                }
                return request.getStringValue(reqMapKey, "null");
            }).collect(Collectors.joining(":"));
        }

        private String findReqMapKeyByValue(String colName) {
            // The lookup runs in reverse and ignores case. If several keys map to the same column,
            // HashMap iteration order decides which key is returned.
            return reqMap.entrySet().stream().filter(e -> colName.equalsIgnoreCase(e.getValue())).map(e -> e.getKey()).findFirst().orElse(null);
        }

        public QueryUtils.SQLWithParams getSQLWithParams(Map<String, String> kvs) {
            StringBuilder sb = new StringBuilder("select id,");
            // Product columns are joined with ':' into pdtcols, the same separator
            // getPdtColumnsKey uses, or '' when there are none.
            sb.append(pdtColumns.isEmpty() ? "''" : String.join("||':'||", pdtColumns)).append(" pdtcols,");
            if (type == RowTypeEnum.SingleSizeColumn) {
                sb.append(sizeColumn).append(",").append(ratioColumn);
            } else {
                sb.append(String.join(",", ratioColumns));
            }
            // Non-product columns become "=?" conditions and product columns become "is not null"
            // conditions. The " and " between the two groups is added only when both are
            // non-empty. For example, non-product [c_store_id] with product [m_dim1_id] gives
            // "c_store_id=? and m_dim1_id is not null ".
            sb.append(" from ").append(table.getRealTableName()).append(" ").append(table.getName()).append(" where ")
                    .append(nonePdtColumns.stream().map(col -> col + "=?").collect(Collectors.joining(" and "))).append(nonePdtColumns.size() == 0 || pdtColumns.size() == 0 ? "" : " and ")
                    .append(pdtColumns.stream().map(col -> col + " is not null ").collect(Collectors.joining(" and ")));
            if (pdtColumnsNotInList.size() > 0) {
                sb.append(" and ").append(pdtColumnsNotInList.stream().map(col -> col + " is null ").collect(Collectors.joining(" and ")));
            }
            // One parameter is made per '?', in nonePdtColumns order, each read from kvs by
            // lowercased column name. A missing key becomes a null parameter.
            Object[] values = nonePdtColumns.stream().map(col -> kvs.get(col.toLowerCase())).toArray();
            QueryUtils.SQLWithParams sp = new QueryUtils.SQLWithParams(sb.toString(), values);
            return sp;
        }
    }
}
