/*
 * Builds group subtotal rows for a stream of grid rows, with one grouping level for each entry of
 * a JSON configuration. initSummaryInfo must run first: it parses the configuration, turns the
 * configured column and size group names into positions, and opens one cache of group rows per
 * level. Each data row then goes through getRowAndSummaryRows, which closes any group whose key
 * changed, emits a subtotal row for it and starts a new group with the current row. When isLastRow
 * is set, the groups still open are flushed as well. Subtotal rows copy the grouping values, sum
 * or average the chosen size group values, and are wrapped as flagged, non-editable rows that
 * generateSummaryRowCellStyles later styles.
 */
package cn.lannolin.leap.size.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;
import cn.lannolin.leap.size.dto.SizeGroupSet;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分组分层统计
 */
@Data
public class MultilevelSummary {

    private static final Logger logger = LoggerFactory.getLogger (MultilevelSummary.class);

    /**
     * Key in each configuration entry for the list of grouping column names; it is also the prefix
     * of the matching indexMap key, such as groupColumns_0 for the first entry.
     */
    private static final String GROUP_COLUMNS = "groupColumns";

    /**
     * Configuration key and indexMap prefix for the size group names whose values are added up.
     */
    private static final String SUM_SETS = "sumSgSets";

    /**
     * Configuration key and indexMap prefix for the size group names whose values are averaged.
     */
    private static final String AVG_SETS = "avgSgSets";

    /**
     * Key in each cached entry built by addFirstRow for the row's column values.
     */
    public static final String ROW_DATA = "rowData";

    /**
     * Key in each cached entry for the row's size group values, which fillSummarySgData reads
     * back.
     */
    public static final String SG_DATA = "sgData";

    /**
     * 合计行显示样式
     */
    public static final String SUMMARY_ROW_CSS = "summaryrow";

    /**
     * 合计行数编辑支持
     */
    public static final boolean SUMMARY_ROW_SUPPRESS_EDITABLE = true;

    /**
     * Written as summaryFlag by addRow; generateSummaryRowCellStyles styles only rows that carry
     * it.
     */
    public static final boolean SUMMARY_FLAG = true;

    /**
     * Label that fillSummaryCommonRowData writes into the first column of each subtotal row.
     */
    private static final String SUMMARY_ROW_SIGN = "合计";

    /**
     * 缓存分组字段和尺码组的对应index
     */
    private Map<String, List<Integer>> indexMap;

    /**
     * 缓存统计配置
     */
    private List<LinkedHashMap> summaryConf;

    /**
     * 每层分组统计缓存的行数据
     */
    private Map<Integer, JSONArray> groupRowsMap;

    /**
     * 是否需要统计
     */
    private boolean isNeedSummary = false;

    /**
     * 是否是最后一行
     */
    private boolean isLastRow = false;

    /**
     * 所有列对象
     */
    private List<ColumnLink> selections;

    /**
     * Must be called before any rows are processed. It replaces the index and cache maps, so
     * calling it again drops any open groups. A blank confValue leaves summaryConf empty, and
     * getSummaryRows then returns null.
     */
    public void initSummaryInfo(String confValue, ArrayList<SizeGroupSet> sgset,
                                List<ColumnLink> selections) {
        indexMap = new HashMap<> ();
        summaryConf = new ArrayList<> ();
        groupRowsMap = new HashMap<> ();
        this.selections = selections;
        if (StrUtil.isNotBlank (confValue)) {
            // The configuration is a JSON list; each entry is read as a map holding the
            // groupColumns, sumSgSets and avgSgSets name lists.
            List<LinkedHashMap> summaryConfTemp = JsonUtil.readValue (confValue, List.class);
            summaryConf.addAll (summaryConfTemp);
            //初始化统计配置
            if (!summaryConf.isEmpty ()) {
                isNeedSummary = true;
                // The entry position confIndex identifies a grouping level everywhere, both in the
                // indexMap keys and in groupRowsMap.
                for (int confIndex = 0; confIndex < summaryConf.size (); confIndex++) {
                    List<Integer> groupColumnsIndex = new ArrayList<> ();
                    List<Integer> sumSgSetsIndex = new ArrayList<> ();
                    List<Integer> avgSgSetsIndex = new ArrayList<> ();
                    calMultiLevelSummaryIndex (summaryConf.get (confIndex), sgset, selections, groupColumnsIndex, sumSgSetsIndex, avgSgSetsIndex);
                    indexMap.put (GROUP_COLUMNS + "_" + confIndex, groupColumnsIndex);
                    indexMap.put (SUM_SETS + "_" + confIndex, sumSgSetsIndex);
                    indexMap.put (AVG_SETS + "_" + confIndex, avgSgSetsIndex);
                    //将分组的多行初始化
                    groupRowsMap.put (confIndex, new JSONArray ());
                }
            }
        }
    }

    /**
     * 将配置信息中字段由字符改成index
     *
     * @param summaryConf       统计配置信息
     * @param sgset             尺码组
     * @param selections        表格所有列对象
     * @param groupColumnsIndex 分组字段和index的对应
     * @param sumSgSetsIndex    分组需要求和的尺码组
     * @param avgSgSetsIndex    分组需要求平均的尺码组
     */
    private void calMultiLevelSummaryIndex(LinkedHashMap summaryConf,
                                           ArrayList<SizeGroupSet> sgset, List<ColumnLink> selections,
                                           List<Integer> groupColumnsIndex, List<Integer> sumSgSetsIndex,
                                           List<Integer> avgSgSetsIndex) {
        // With no configuration entry, no columns or no size groups, the index lists stay empty
        // and getSummaryRows skips this entry.
        if (!ObjUtil.isNotNull (summaryConf) || !CollUtil.isNotEmpty (selections) || !CollUtil.isNotEmpty (sgset)) {
            return;
        }
        try {
            List<String> groupColumns = (List<String>) summaryConf.get (GROUP_COLUMNS);
            // Each name is compared case-insensitively with every column's toString, and the first
            // match wins; a name with no match adds nothing.
            for (int i = 0; i < groupColumns.size (); i++) {
                for (int j = 0; j < selections.size (); j++) {
                    ColumnLink columnLink = selections.get (j);
                    if (groupColumns.get (i).equalsIgnoreCase (columnLink.toString ())) {
                        groupColumnsIndex.add (j);
                        break;
                    }
                }
            }
            // If any grouping column was not found, summarizing is turned off and the sum and
            // average lists are left empty.
            if (groupColumns.size () != groupColumnsIndex.size ()) {
                this.isNeedSummary = false;
                return;
            }
            // Sum and average names are matched against size group names in the same way, but
            // unmatched names are simply dropped instead of turning summarizing off.
            List<String> sumSgSets = (List<String>) summaryConf.get (SUM_SETS);
            if (CollUtil.isNotEmpty (sumSgSets)) {
                for (int i = 0; i < sumSgSets.size (); i++) {
                    for (int j = 0; j < sgset.size (); j++) {
                        SizeGroupSet sizeGroupSet = sgset.get (j);
                        if (sumSgSets.get (i).equalsIgnoreCase (sizeGroupSet.getName ())) {
                            sumSgSetsIndex.add (j);
                            break;
                        }
                    }
                }
            }
            List<String> avgSgSets = (List<String>) summaryConf.get (AVG_SETS);
            if (CollUtil.isNotEmpty (avgSgSets)) {
                for (int i = 0; i < avgSgSets.size (); i++) {
                    for (int j = 0; j < sgset.size (); j++) {
                        SizeGroupSet sizeGroupSet = sgset.get (j);
                        if (avgSgSets.get (i).equalsIgnoreCase (sizeGroupSet.getName ())) {
                            avgSgSetsIndex.add (j);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A missing grouping list or a list of the wrong type ends up here; summarizing is
            // turned off and the exception is only logged.
            this.isNeedSummary = false;
            logger.info ("将统计配置中名称 转下标出现异常，异常原因：" + e.getMessage ());
        }
    }

    /**
     * 获取所有合计行
     *
     * @param rowData 行数据
     * @param sgData  尺码组数据
     * @return 所有层合计行
     */
    public JSONArray getSummaryRows(JSONArray rowData, ArrayList<JSONArray> sgData) {
        // Returns null rather than an empty array when there is no configuration, so callers must
        // check for both.
        if (CollUtil.isEmpty (summaryConf) || indexMap.isEmpty ()) {
            return null;
        }
        JSONArray rtn = new JSONArray ();
        // Levels are handled in configuration order, so the subtotal rows of level 0 come before
        // those of level 1 in the result.
        for (int confIndex = 0; confIndex < summaryConf.size (); confIndex++) {
            List<Integer> groupColumnsIndex = indexMap.get (GROUP_COLUMNS + "_" + confIndex);
            List<Integer> sumSgSetsIndex = indexMap.get (SUM_SETS + "_" + confIndex);
            List<Integer> avgSgSetsIndex = indexMap.get (AVG_SETS + "_" + confIndex);
            if (CollUtil.isNotEmpty (groupColumnsIndex)) {
                getMultiLevelSummaryData (rtn, groupColumnsIndex, sumSgSetsIndex, avgSgSetsIndex, groupRowsMap.get (confIndex), rowData, sgData, isLastRow);
            }
        }
        return rtn;
    }

    /**
     * 获取最后一行合计行
     *
     * @param rowData 行数据
     * @param sgData  尺码组数据
     * @return 所有层合计行
     */
    public JSONArray getLastSummaryRows(JSONArray rowData, ArrayList<JSONArray> sgData) {
        if (CollUtil.isEmpty (summaryConf) || indexMap.isEmpty ()) {
            return null;
        }
        JSONArray rtn = new JSONArray ();
        for (int confIndex = 0; confIndex < summaryConf.size (); confIndex++) {
            List<Integer> groupColumnsIndex = indexMap.get (GROUP_COLUMNS + "_" + confIndex);
            List<Integer> sumSgSetsIndex = indexMap.get (SUM_SETS + "_" + confIndex);
            List<Integer> avgSgSetsIndex = indexMap.get (AVG_SETS + "_" + confIndex);
            if (CollUtil.isNotEmpty (groupColumnsIndex)) {
                // Unlike getSummaryRows, no key comparison is made here: each level's open group
                // is closed unconditionally.
                getLastMultiLevelSummaryData (rtn, groupColumnsIndex, sumSgSetsIndex, avgSgSetsIndex, groupRowsMap.get (confIndex), rowData, sgData, isLastRow);
            }
        }
        return rtn;
    }

    /**
     * 当最后一行时，需要将本层分组行输出到结果集中
     *
     * @param data              结果集
     * @param groupColumnsIndex 分组字段集合
     * @param sumSgSetsIndex    合计尺码组index信息
     * @param avgSgSetsIndex    平均尺码组index信息
     * @param groupRows         本层分组合计所有缓存行
     * @param rowData           所有行中的当前行
     * @param sgData            所有行中的当前尺码组信息
     * @param isLastRow         是否是最后一行
     */
    private void getLastMultiLevelSummaryData(JSONArray data, List<Integer> groupColumnsIndex, List<Integer> sumSgSetsIndex,
                                              List<Integer> avgSgSetsIndex, JSONArray groupRows,
                                              JSONArray rowData, ArrayList<JSONArray> sgData, boolean isLastRow) {
        //截取出本行的分组字段
        List<String> values = groupColumnsIndex.stream ().map (item ->
                rowData.optString (item, "")).collect (Collectors.toList ());
        // getRowAndSummaryRows calls this after getSummaryRows has already put the current row
        // into the cache, so the row belongs to the open group and its key and values can label
        // the subtotal.
        String rowGroupKey = String.join ("_", values);
        //缓存行为空，没有历史数据需要统计
        if (groupRows.isEmpty ()) {
            // Nothing is open at this level, so there is no subtotal to emit.
            return;
        }
        //合计行
        JSONArray summaryRow = new JSONArray ();
        //将公共字段数据拷贝到合计行
        fillSummaryCommonRowData (summaryRow, groupColumnsIndex, rowData);
        //合计尺码组数据
        fillSummarySgData (summaryRow, groupRows, sumSgSetsIndex, avgSgSetsIndex);
        // The elements must stay in the order common row, size group data, key, because addRow
        // reads them back at positions 0, 1 and 2.
        summaryRow.put (rowGroupKey);
        data.put (summaryRow);
        // Emptying the cache keeps a later call from emitting the same subtotal again.
        clearJSONArray (groupRows);
    }

    /**
     * 获取本层分组统计合计行
     *
     * @param data              数据集
     * @param groupColumnsIndex 本层分组字段集合
     * @param sumSgSetsIndex    合计尺码组index信息
     * @param avgSgSetsIndex    平均尺码组index信息
     * @param groupRows         本层分组合计所有缓存行
     * @param rowData           所有行中的当前行
     * @param sgData            所有行中的当前尺码组信息
     */
    private void getMultiLevelSummaryData(JSONArray data, List<Integer> groupColumnsIndex, List<Integer> sumSgSetsIndex,
                                          List<Integer> avgSgSetsIndex, JSONArray groupRows,
                                          JSONArray rowData, ArrayList<JSONArray> sgData, boolean isLastRow) {
        //截取出本行的分组字段
        List<String> values = groupColumnsIndex.stream ().map (item ->
                rowData.optString (item, "")).collect (Collectors.toList ());
        // Group values are joined with underscores; for example, North and M give North_M. Missing
        // cells count as empty strings.
        String rowGroupKey = String.join ("_", values);
        //缓存行为空，将本行放置缓存行中;否则比较分组字段是否和缓存行的分组字段相同
        if (groupRows.isEmpty ()) {
            // This row opens a new group, so there is nothing to close yet.
            addFirstRow (groupRows, rowData, sgData);
            return;
        } else {
            // Both branches break, so only the first cached row is compared. All cached rows share
            // its key, which means input rows must arrive sorted by the grouping columns;
            // otherwise one group is split into several subtotals.
            for (int i = 0; i < groupRows.length (); i++) {
                JSONObject row = groupRows.getJSONObject (i);
                JSONArray tempRowData = row.getJSONArray (ROW_DATA);
                List<String> tempValues = groupColumnsIndex.stream ().map (item ->
                        tempRowData.optString (item, "")).collect (Collectors.toList ());
                String tempRowGroupKey = String.join ("_", tempValues);
                //当前行分组和缓存行分组一致，将当前行放在对应缓存行的末尾
                if (rowGroupKey.equalsIgnoreCase (tempRowGroupKey)) {
                    addFirstRow (groupRows, rowData, sgData);
                    break;
                } else {
                    //合计行
                    JSONArray summaryRow = new JSONArray ();
                    //将公共字段数据拷贝到合计行
                    fillSummaryCommonRowData (summaryRow, groupColumnsIndex, tempRowData);
                    //合计尺码组数据
                    fillSummarySgData (summaryRow, groupRows, sumSgSetsIndex, avgSgSetsIndex);
                    // The closed group's key, not the current row's key, identifies this subtotal
                    // row.
                    summaryRow.put (tempRowGroupKey);
                    //将合计行放置返回结果集中
                    data.put (summaryRow);
                    //清空本层的缓存分组
                    clearJSONArray (groupRows);
                    //当前行作为新分组第一行放置缓存行中
                    addFirstRow (groupRows, rowData, sgData);
                    break;
                }
            }
        }
    }

    /**
     * 填写其他统计合计字段
     *
     * @param summaryRow        需要初始化的合计行
     * @param groupColumnsIndex 分组字段index信息
     * @param tempRowData       分组行中的第一行数据
     */
    private void fillSummaryCommonRowData(JSONArray summaryRow, List<Integer> groupColumnsIndex, JSONArray tempRowData) {
        // The subtotal row has as many cells as the source row; only grouping columns keep their
        // values and all other cells become empty strings.
        JSONArray commonRow = new JSONArray (tempRowData.length ());
        for (int i = 0; i < tempRowData.length (); i++) {
            if (groupColumnsIndex.contains (i)) {
                commonRow.put (i, tempRowData.get (i));
            } else {
                commonRow.put (i, "");
            }
            //首列标记为合计
            if (i == 0) {
                // When column 0 is empty, it gets the label alone. A grouping value such as North
                // becomes North followed by an underscore and SUMMARY_ROW_SIGN.
                Object obj = commonRow.opt (0);
                if (ObjUtil.isNull (obj) || StrUtil.isEmpty (obj.toString ())) {
                    commonRow.put (0, SUMMARY_ROW_SIGN);
                } else {
                    commonRow.put (0, obj.toString () + "_" + SUMMARY_ROW_SIGN);
                }
            }
        }
        summaryRow.put (commonRow);
    }

    /**
     * 将当前行数据追加到缓存行中
     *
     * @param groupRows 缓存数据
     * @param rowData   行数据
     * @param sgData    尺码组数据
     */
    private void addFirstRow(JSONArray groupRows, JSONArray rowData, ArrayList<JSONArray> sgData) {
        // Despite the name, the row is appended at the end of the cache. The ArrayList of size
        // group values is stored as a JSONArray, which is what getJSONArray reads back later.
        JSONObject tempRow = new JSONObject ();
        tempRow.put (ROW_DATA, rowData);
        tempRow.put (SG_DATA, sgData);
        groupRows.put (tempRow);
    }

    /**
     * 清空JSONArray中的结果
     *
     * @param source 清空的JSONArray
     */
    private void clearJSONArray(JSONArray source) {
        if (!source.isEmpty ()) {
            // Removing from the last index down avoids skipping elements as the later ones shift
            // left.
            for (int j = source.length () - 1; j >= 0; j--) {
                source.remove (j);
            }
        }
    }

    /**
     * 合计尺码组数据
     *
     * @param summaryRow        需要填充的合计行
     * @param groupRows         缓存行中的数据
     * @param sumSgSetsIndex    合计尺码组index信息
     * @param avgSgSetsIndex    平均尺码组index信息
     */
    private void fillSummarySgData(JSONArray summaryRow, JSONArray groupRows, List<Integer> sumSgSetsIndex,
                                   List<Integer> avgSgSetsIndex) {
        // The result holds one array per size group, each with one value per size position.
        JSONArray sgData = new JSONArray ();
        for (int k = 0; k < groupRows.length (); k++) {
            JSONArray summarySgData = groupRows.getJSONObject (k).getJSONArray (SG_DATA);
            //新合计行信息为空，则将尺码组所有生成一个空的JSONArray
            if (sgData.isEmpty ()) {
                // The shape comes from the first cached row: one empty array per size group,
                // filled by the loops below. An empty template adds nothing, so the next row tries
                // again.
                initJSONArray (sgData, summarySgData);
            }
            //合计直接累加
            if (CollUtil.isNotEmpty (sumSgSetsIndex)) {
                for (int i = 0; i < sumSgSetsIndex.size (); i++) {
                    int sumIndex = sumSgSetsIndex.get (i);
                    JSONArray data = summarySgData.getJSONArray (sumIndex);
                    JSONArray addData = sgData.getJSONArray (sumIndex);
                    for (int j = 0; j < data.length (); j++) {
                        //两行数据都为空，则不做累加
                        if (!addData.isNull (j) || !data.isNull (j)) {
                            double value = data.optDouble (j, 0) + addData.optDouble (j, 0);
                            addData.put (j, value);
                        }
                    }
                }
            }
            if (CollUtil.isNotEmpty (avgSgSetsIndex)) {
                for (int i = 0; i < avgSgSetsIndex.size (); i++) {
                    int avgIndex = avgSgSetsIndex.get (i);
                    JSONArray data = summarySgData.getJSONArray (avgIndex);
                    JSONArray addData = sgData.getJSONArray (avgIndex);
                    for (int j = 0; j < data.length (); j++) {
                        // Averages build up as a running sum and are divided by the group's row
                        // count at the last cached row. Missing values count as 0 but still count
                        // as a row: 4 and 6 give 4 and then 10/2 = 5.0, while 4 and a blank give
                        // 2.0.
                        double value = data.optDouble (j, 0) + addData.optDouble (j, 0);
                        //判断是否是最后一行，是最后一行计算平均值，否则不做操作
                        if (k == groupRows.length () - 1) {
                            value = value / groupRows.length ();
                        }
                        addData.put (j, value);
                    }
                }
            }
        }
        // The size group totals become the second element of the subtotal row, after the common
        // row.
        summaryRow.put (sgData);
    }

    /**
     * 初始化尺码组数据
     *
     * @param sgData        合计尺码组数据
     * @param summarySgData 需要合计的尺码组数据
     */
    private void initJSONArray(JSONArray sgData, JSONArray summarySgData) {
        if (!summarySgData.isEmpty ()) {
            for (int i = 0; i < summarySgData.length (); i++) {
                sgData.put (new JSONArray ());
            }
        }
    }

    /**
     * 合计旧行和新行
     *
     * @param row    当前行
     * @param cRow   当前行rowData
     * @param sgData 当前行动态列数据
     * @return JSON数组
     */
    public JSONArray getRowAndSummaryRows(JSONObject row, JSONArray cRow, ArrayList<JSONArray> sgData) {
        // Output order is the subtotals of groups closed by this row, then the row itself, then,
        // on the last row, the subtotals of groups still open.
        JSONArray rtn = new JSONArray ();
        JSONArray summaryRows = getSummaryRows (cRow, sgData);
        if (summaryRows != null && !summaryRows.isEmpty ()) {
            for (int q = 0; q < summaryRows.length (); q++) {
                addRow (rtn, summaryRows.getJSONArray (q));
            }
        }
        //将当前行加入集合
        rtn.put (row);
        // isLastRow must be set through the setter Lombok generates before the final row is passed
        // in; without it, the last open groups are never emitted.
        if (isLastRow) {
            summaryRows = getLastSummaryRows (cRow, sgData);
            //合计行
            if (summaryRows != null && !summaryRows.isEmpty ()) {
                for (int q = 0; q < summaryRows.length (); q++) {
                    addRow (rtn, summaryRows.getJSONArray (q));
                }
            }
        }
        return rtn;
    }

    /**
     * 将统计行放在整体输出行中
     *
     * @param rtn        整体输出行
     * @param summaryRow 本次包装前的合计行
     */
    private void addRow(JSONArray rtn, JSONArray summaryRow) {
        //设置统计行
        JSONObject rowTemp = new JSONObject ();
        //统计行不可编辑
        rowTemp.put ("suppressEditable", SUMMARY_ROW_SUPPRESS_EDITABLE);
        //标记为合计行
        rowTemp.put ("summaryFlag", SUMMARY_FLAG);
        // c holds the column values, s the size group values and r the group key, which
        // generateSummaryRowCellStyles uses as the row identifier.
        rowTemp.put ("c", summaryRow.getJSONArray (0));
        rowTemp.put ("s", summaryRow.getJSONArray (1));
        rowTemp.put ("r", summaryRow.getString (2));
        rtn.put (rowTemp);
    }

    /**
     * 为合计行生成cellStyle
     *
     * @param rowData     合计行数据
     * @param cellStyles  单元行样式
     * @param sgCellStyle 尺码组样式
     * @param sgset       尺码组
     */
    public void generateSummaryRowCellStyles(JSONObject rowData, JSONArray cellStyles,
                                             JSONArray sgCellStyle, ArrayList<SizeGroupSet> sgset) {
        // Only rows built by addRow carry summaryFlag; all other rows get no summary styles.
        boolean summaryFlag = rowData.optBoolean ("summaryFlag", false);
        if (!summaryFlag) {
            return;
        }
        //合计尺码组数据
        JSONArray sgSetData = rowData.getJSONArray ("s");
        //当前合计行的行号
        String rowKey = rowData.getString ("r");
        //给列default增加样式
        selections.forEach (columnLink -> {
            // Adds one style entry per grid column, named by the column's toString; selections
            // comes from initSummaryInfo, which must have run first.
            JSONObject jsonObject = new JSONObject ();
            jsonObject.put ("r", rowKey);
            jsonObject.put ("c", columnLink.toString ());
            jsonObject.put ("s", SUMMARY_ROW_CSS);
            cellStyles.put (jsonObject);
        });
        //给尺码组default增加样式
        for (int s = 0; s < sgset.size (); s++) {
            //当前尺码组的数据
            JSONArray sg = sgSetData.optJSONArray (s);
            // Size groups that are missing from the subtotal data get no style entries.
            if (sg != null) {
                for (int c = 0; c < sg.length (); c++) {
                    // In size group entries, c is the size position, s is the size group index and
                    // v holds the style class, while the column entries above keep the class in s.
                    JSONObject obj = new JSONObject ()
                            .put ("r", rowKey)
                            .put ("c", c)
                            .put ("s", s)
                            .put ("v", SUMMARY_ROW_CSS);
                    sgCellStyle.put (obj);
                }
            }
        }
    }
}
