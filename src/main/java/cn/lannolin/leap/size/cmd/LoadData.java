/*
 * Builds the JSON payload for a size-matrix page about one master record (objectId). It loads the
 * item-table rows for that record, then adds each row's per-size values for every configured
 * size-group set, the cell styles, optional multi-level summary rows and the indexes of size
 * columns to hide. prepare must run before execute: it resolves the tables, server config, size
 * groups and product column, and validates the group-column selections. execute then loads rows
 * into cRows, collects rowKeys and pdtIds, loads product sizes, and only then loads size data. The
 * size-data loaders depend on that shared state and drop any result row whose key or product was
 * not loaded.
 */
package cn.lannolin.leap.size.cmd;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.lannolin.leap.size.RatioFinder;
import cn.lannolin.leap.size.SizeManager;
import cn.lannolin.leap.size.constant.RowTypeEnum;
import cn.lannolin.leap.size.dto.GroupColumn;
import cn.lannolin.leap.size.dto.ItemTableSizeRatioDef;
import cn.lannolin.leap.size.dto.MSizeGroup;
import cn.lannolin.leap.size.dto.ProductSize;
import cn.lannolin.leap.size.dto.RatioRequest;
import cn.lannolin.leap.size.dto.RatioResponse;
import cn.lannolin.leap.size.dto.ServerConfig;
import cn.lannolin.leap.size.dto.SizeGroupSet;
import cn.lannolin.leap.size.util.MultilevelSummary;
import cn.lannolin.leap.size.util.SizeMatrixUtils;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.JSONObjResultHandler;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QuerySessionImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Legend;
import com.cyrelix.nea.core.schema.SQLTable;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.sqlbuilder.BoundSql;
import com.cyrelix.nea.core.sqlbuilder.SqlContext;
import com.cyrelix.nea.core.sqlbuilder.SqlSourceBuilder;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.core.util.Partition;
import com.cyrelix.nea.core.velocity.VelocityUtils;
import com.cyrelix.nea.core.web.alert.ColumnAlerter;
import com.cyrelix.nea.core.web.config.QueryListConfig;
import com.cyrelix.nea.core.web.config.QueryListConfigManager;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StopWatch;

import redis.clients.jedis.Jedis;

/**
 * 加载数据, 展现矩阵页面
 */
public class LoadData extends BaseCmdHandler {
    /**
     * Set in prepare from the request's "fullData" flag, or defaultFullData() when it is absent.
     * When true, group-column validation, the maxRecords count check and the product-id filter are
     * skipped, and ad SQL is cut at the groupcolumn marker.
     */
    protected boolean fullData = false;

    protected Table itemTable;
    protected ServerConfig svrConfig;
    protected Locale locale;
    protected Column itemRefColumn;
    protected JSONObject requestObj;
    /**
     * Maps product id to ProductSize, loaded in execute from pdtIds. The size-data loaders throw
     * when a result row's product is missing here.
     */
    protected Map<Integer, ProductSize> pdtSizeMap;
    /**
     * Maps size group id to MSizeGroup, loaded in prepare. Every loader throws a refresh-cache
     * error when a result row names a size group not found here.
     */
    protected HashMap<Integer, MSizeGroup> groups;
    /**
     * The first item-table column that references m_product, found in prepare. It is selected as
     * the last column of the row query.
     */
    protected Column pdtIdColumn;
    /**
     * Filled from cRows in execute. Single-size-column loaders discard rows whose key is not in
     * this set, and buildSGSetSQL can turn it into an IN filter.
     */
    protected HashSet<String> rowKeys = new HashSet<>();
    protected Set<Integer> pdtIds = new HashSet<>();
    /**
     * The item rows from loadRowData. loadRatioPlan also iterates them, so it may only run after
     * loadRowData.
     */
    protected ArrayList<CommonRowData> cRows;
    /**
     * Upper-cased names of configured force group columns that are not virtual. It stays null in
     * full-data mode or when no group columns are configured, and replaceGroupColumns reads it.
     */
    protected Set<String> forceGroupCols;

    @Override
    public CmdResult execute(JSONObject jo) throws Exception {
        // prepare unwraps "filters" the same way, so both methods read the same keys.
        if (jo.has("filters")) {
            jo = jo.getJSONObject("filters");
        }
        JSONObject ret = new JSONObject();
        // The summary needs only masterTable and objectId from prepare, so it can be built before
        // any rows are loaded.
        ret.put("summary", summary());
        JSONArray data = new JSONArray();
        JSONArray cellStyles = new JSONArray();
        ret.put("data", data);
        ret.put("cellstyles", cellStyles);
        //添加了矩阵本身的样式数组
        JSONArray sgCellStyles = new JSONArray();
        ret.put("sgcellstyles", sgCellStyles);

        // This must run first, because rowKeys, pdtIds and loadRatioPlan all read cRows.
        cRows = loadRowData();

        //初始化多级汇总信息
        MultilevelSummary multilevelSummary = initSummaryInfo();

        // Row keys and product ids are gathered before any size data is queried, because the
        // loaders filter their results against these sets.
        cRows.forEach(row -> rowKeys.add(row.rowKey));
        cRows.forEach(row -> pdtIds.add(row.pdtId));
        pdtSizeMap = SizeManager.getInstance().loadProductSizes(pdtIds, conn);
        // Passing false means no rowkey IN list is added to the combined query. Rows are still
        // matched against rowKeys in memory.
        HashMap<String, SGRow> sgsetData = getSizeGroupSetData(false);

        // Built once per request and reused for every row, since it depends only on the query-list
        // selections.
        Map<Integer, ColumnLink> selectColumnLinkMap = generateColumnLinkMap();

        for (int i = 0; i < cRows.size(); i++) {
            JSONObject row = new JSONObject();
            CommonRowData cRow = cRows.get(i);

            final String rowKey = cRow.rowKey;
            final int pdtId = cRow.pdtId;
            // Each data row holds r (row key), c (selected column values in selection order), p
            // (product id), g (size group id) and s (one size array per size-group set).
            row.put("r", rowKey);
            row.put("c", cRow.row);
            row.put("p", pdtId);
            // Assumes every loaded row's product has a ProductSize; a row with no size data for
            // any set gets an empty SGRow here.
            ProductSize pdtSize = pdtSizeMap.get(pdtId);
            //sizegroup id
            int sgId = pdtSize.getSizeGroupId();
            row.put("g", sgId);
            SGRow sgRow = sgsetData.get(rowKey);
            if (sgRow == null) {
                // A row that got no values from any set gets an SGRow whose slots are all null.
                // fill then puts the size group's default row in every slot.
                sgRow = new SGRow(sgId, svrConfig.getSgset().size());
            }
            //尺码回填数组
            row.put("s", fill(sgRow.sgData, pdtSize, 0));
            //非尺码单元格样式
            generateCellStyles(rowKey, cellStyles, selectColumnLinkMap, cRow.row);
            generateSgCellStyles(rowKey, sgCellStyles, sgRow);
            //需要合计行时, 由多级汇总拼接数据行与合计行, 最后一行需标记
            if (multilevelSummary.isNeedSummary()) {
                // The flag is set before the call for the final row, so the summary helper knows
                // no rows follow it.
                if (i == cRows.size() - 1) {
                    multilevelSummary.setLastRow(true);
                }
                //合计组装
                JSONArray needAddDatas = multilevelSummary.getRowAndSummaryRows(row, cRow.row, sgRow.sgData);
                for (int q = 0; q < needAddDatas.length(); q++) {
                    // Summary rows go into data like ordinary rows, and they get styles generated
                    // from the same style arrays.
                    data.put(needAddDatas.getJSONObject(q));
                    //生成合计行的样式
                    multilevelSummary.generateSummaryRowCellStyles(needAddDatas.getJSONObject(q), cellStyles, sgCellStyles, svrConfig.getSgset());
                }
            } else {
                data.put(row);
            }
        }

        // 增加需要隐藏尺码列的index
        ret.put("needHiddenSizeColumns", getNeedHiddenSizeColumns(data));

        CmdResult retCmd = new CmdResult(ret);
        return retCmd;
    }

    /**
     * 初始化多级汇总信息
     * @return
     */
    protected MultilevelSummary initSummaryInfo() {
        // The config value names an ad_sql entry. Its text, read through AdSqlUtils.getValue, is
        // what initialises the summary.
        String multiLevelSummaryConf = svrConfig.getMultiLevelSummaryConf();
        MultilevelSummary rtn = new MultilevelSummary();
        //没配置啥都不用干
        if (StrUtil.isNotBlank(multiLevelSummaryConf)) {
            String confValue = AdSqlUtils.getValue(multiLevelSummaryConf, conn);
            if(StrUtil.isBlank(confValue)){
                logger.info(multiLevelSummaryConf+" is null!");
                // When the named entry has no value, a fresh MultilevelSummary is returned, just
                // as when nothing is configured.
                return rtn;
            }
            // Reads the same query-list selections that generateColumnLinkMap uses, so the summary
            // sees the columns in the order of each row's "c" array.
            QueryListConfig qlc = QueryListConfigManager.getInstance().getQueryListConfig(itemTable.getId(), svrConfig.getQlc());
            List<ColumnLink> selections = qlc.getSelections(userWeb.getSecurityGrade(), userWeb.getSession());
            rtn.initSummaryInfo(confValue, svrConfig.getSgset(), selections);
        }
        return rtn;
    }

    /**
     * 获取需要隐藏的尺码列
     * @param data
     * @return
     */
    private JSONArray getNeedHiddenSizeColumns(JSONArray data) {
        // Hiding is on only when /gridSetting/showEmptySizeColumn is explicitly false. A missing
        // setting defaults to showing every column.
        boolean showEmptySizeColumn = svrConfig.getProps().at("/gridSetting/showEmptySizeColumn").asBoolean(true);
        if (showEmptySizeColumn || data.isEmpty()) {
            return null;
        }
        boolean emptySizeColumnContainZero = svrConfig.getProps().at("/gridSetting/emptySizeColumnContainZero").asBoolean(true);
        // Columns are keyed "setIndex_sizeIndex". For example, two sets with 3 and 2 sizes give
        // 0_0, 0_1, 0_2, 1_0, 1_1. Only the columns present in the first data row go into
        // allSizeColumns.
        LinkedHashSet<String> allSizeColumns = new LinkedHashSet<>();
        LinkedHashSet<String> needDisplaySizeColumns = new LinkedHashSet<>();
        for (int index = 0; index < data.length(); index++) {
            // 如果所有尺码列已经全部在是否显示列中，不再遍历
            if (allSizeColumns.size() > 0 && allSizeColumns.size() == needDisplaySizeColumns.size()) {
                return null;
            }
            // data already includes any summary rows added in execute, so a nonzero total in a
            // summary row also keeps its column visible.
            JSONArray sizeDatas = data.getJSONObject(index).getJSONArray("s");
            if (sizeDatas.isEmpty()) {
                continue;
            }
            for (int sgSetIndex = 0; sgSetIndex < sizeDatas.length(); sgSetIndex++) {
                JSONArray sgColumnDatas = sizeDatas.getJSONArray(sgSetIndex);
                if (sgColumnDatas.isEmpty()) {
                    continue;
                }
                for (int sizeColumnIndex = 0; sizeColumnIndex < sgColumnDatas.length(); sizeColumnIndex++) {
                    String item = sgSetIndex + "_" + sizeColumnIndex;
                    if (index == 0) {
                        // 首次遍历的时候，将所有尺码列放到总列当中
                        allSizeColumns.add(item);
                    }
                    if (needDisplaySizeColumns.contains(item)) {
                        continue;
                    }
                    boolean isNull = sgColumnDatas.isNull(sizeColumnIndex);
                    // optDouble gives 0 for a value that is not numeric. For example, with
                    // emptySizeColumnContainZero true, a column that is null or 0 in every row
                    // stays hidden, while a single 5 makes it displayed.
                    double cellValue = sgColumnDatas.optDouble(sizeColumnIndex, 0);
                    // 空值, 或开启emptySizeColumnContainZero时值为0, 视为空单元格
                    if (isNull || (emptySizeColumnContainZero && cellValue == 0)) {
                        continue;
                    }
                    // 将数据放到需要显示的列中
                    if (!needDisplaySizeColumns.contains(item)) {
                        needDisplaySizeColumns.add(item);
                    }
                }
            }
        }
        // What remains are the columns that never held a counted value. If 0_1 was empty in every
        // row, the result is [[0,1]].
        allSizeColumns.removeAll(needDisplaySizeColumns);
        return changeSetToJSONArray(allSizeColumns);
    }

    /**
     * 将set转为jsonarray
     * @param needHiddenSizeColumns
     * @return
     */
    private JSONArray changeSetToJSONArray(Set<String> needHiddenSizeColumns) {
        // An empty set gives null, so execute leaves the key out.
        if (needHiddenSizeColumns.isEmpty()) {
            return null;
        }
        JSONArray rtn = new JSONArray();
        needHiddenSizeColumns.stream().forEach(item -> {
            // Each "a_b" key becomes the pair [a, b] of integers. indexOf greater than 0 requires
            // a leading digit before the underscore.
            if (StrUtil.isNotBlank(item) && item.indexOf("_") > 0) {
                String[] indexStrs = item.split("_");
                JSONArray indexs = new JSONArray();
                indexs.put(Integer.parseInt(indexStrs[0]));
                indexs.put(Integer.parseInt(indexStrs[1]));
                rtn.put(indexs);
            }
        });
        return rtn;
    }

    /**
     * 生成列与位置的映射
     *
     * @return
     */
    private Map<Integer, ColumnLink> generateColumnLinkMap() {
        // Keys are positions in the selection list. generateCellStyles uses each key to read that
        // position from a row's value array.
        QueryListConfig qlc = QueryListConfigManager.getInstance().getQueryListConfig(itemTable.getId(), svrConfig.getQlc());
        List<ColumnLink> selections = qlc.getSelections(userWeb.getSecurityGrade(), userWeb.getSession());
        Map<Integer, ColumnLink> map = new HashMap<>();
        for (int i = 0; i < selections.size(); i++) {
            ColumnLink columnLink = selections.get(i);
            Column column = columnLink.getLastColumn();
            // A column is styled only when it has a value list for the default system locale and a
            // UI alerter. Other columns get no cell-style entries.
            if (column.getValues(TableManager.getDefaultSysLocale()) != null) {
                ColumnAlerter columnAlerter = (ColumnAlerter) column.getUIAlerter( );
                if (Objects.nonNull(columnAlerter)) {
                    map.put(i, columnLink);
                }
            }
        }

        return map;
    }

    /**
     * 生成尺码css
     *
     * @param sgCellStyles
     * @param sgRow
     */
    private void generateSgCellStyles(String rowKey, JSONArray sgCellStyles, SGRow sgRow) {
        // Emits one entry per non-empty style, with r as the row key, s as the set index, c as the
        // size index and v as the style. Sets with no styles have a null slot and are skipped.
        for (int s = 0; s < sgRow.sgCSSList.size(); s++) {
            JSONArray sg = sgRow.sgCSSList.get(s);
            if (sg != null) {
                for (int c = 0; c < sg.length(); c++) {
                    String v = sg.optString(c);
                    if (Validator.isNotNull(v)) {
                        JSONObject obj = new JSONObject().put("r", rowKey).put("c", c).put("s", s).put("v", v);
                        sgCellStyles.put(obj);
                    }
                }
            }
        }
    }

    /**
     * 根据selectColumnLinkMap中的列生成cellStyle
     *
     * @param rowKey
     * @param cellStyles
     * @param selectColumnLinkMap
     * @param row
     */
    private void generateCellStyles(String rowKey, JSONArray cellStyles, Map<Integer, ColumnLink> selectColumnLinkMap, JSONArray row) {
        // A cell gets a style only when some legend item's description equals the cell's text.
        // Cells with no match add nothing.
        selectColumnLinkMap.forEach((index, columnLink) -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("r", rowKey);
            // The column is identified here by the ColumnLink's string form, not by its numeric
            // position.
            jsonObject.put("c", columnLink.toString());
            Column column = columnLink.getLastColumn();
            ColumnAlerter columnAlerter = (ColumnAlerter) column.getUIAlerter();
            Legend legend = columnAlerter.getLegend(column);
            Optional<Legend.Item> optionalItem = legend.getItems().stream().filter(item -> Objects.equals(item.getDescription(), row.optString(index, ""))).findAny();
            if (optionalItem.isPresent()) {
                jsonObject.put("s", optionalItem.get().getStyle());
                cellStyles.put(jsonObject);
            }
        });
    }

    protected boolean isFullData() {
        return fullData;
    }

    /**
     * The default for fullData when the request does not send it. Subclasses can override it to
     * load everything.
     */
    protected boolean defaultFullData() {
        return false;
    }

    @Override
    public void prepare(JSONObject jo) throws Exception {
        super.prepare(jo);
        if (jo.has("filters")) {
            jo = jo.getJSONObject("filters");
        }
        // Read after the "filters" unwrap, so the flag must sit inside the filters object when
        // that object is present.
        fullData = jo.optBoolean("fullData", defaultFullData());
        manager = TableManager.getInstance();
        masterTable = manager.findTable(jo.opt("table"));
        if (masterTable != null) {
            // Read permission on the master table is checked before any data or config is loaded.
            userWeb.checkPermission(masterTable.getSecurityDirectory(), 1);
            // "id" is preferred, and "objectid" is used when "id" is missing or negative. A
            // negative result from both is rejected.
            objectId = jo.optInt("id", -1);
            if (objectId < 0) {
                objectId = jo.optInt("objectid");
            }
            if (objectId < 0) {
                throw new IllegalArgumentException("Invalid request: id/objectid not found");
            }
            svrConfig = loadServerConfig(jo);
            // hide sizeOrBreakdown
            setHideSgSet(svrConfig.getSgset());
            itemTable = manager.findTable(svrConfig.getItemTable());
            if (itemTable != null) {
                userWeb.checkPermission(itemTable.getSecurityDirectory(), 1);
            }
            locale = userWeb.getLocale();
            // The item-table column that points at the master table. Every item query filters it
            // to objectId.
            itemRefColumn = SizeMatrixUtils.getRefColumn(masterTable, itemTable);
            requestObj = jo;
            ((QuerySessionImpl) userWeb.getSession()).setAttribute("objectid", objectId);
            // Loaded here, before execute, so every loader and fill can look up size groups by id.
            groups = loadSizeGroups();
            int productTableId = manager.getTable("m_product").getId();
            // Matches on referenced table id, and the first matching column found wins.
            Optional<Column> pdtIdCol = itemTable.getAllColumns().stream().filter(col -> col.getReferenceTable() != null && col.getReferenceTable().getId() == productTableId).findFirst();
            if (!pdtIdCol.isPresent()) {
                throw new NDSRuntimeException("Not found any column referring to m_product");
            }
            pdtIdColumn = pdtIdCol.get();
            // Needs requestObj, svrConfig and itemTable, which are all set above.
            validateGroupColumnSelections();
        } else {
            throw new IllegalArgumentException("Invalid request: masterTable not found");
        }
    }

    /**
     * 隐藏的sizeGroupSet不显示,用户首选项设置
     *
     * @param sgset
     */
    private void setHideSgSet(ArrayList<SizeGroupSet> sgset) {
        // Kept outside the try so the error log can show the preference text that failed to parse.
        String hideSgSetStr = "";
        try {
            if (CollUtil.isEmpty(sgset)) {
                return;
            }
            // sizeGroupSet Name=hide
            hideSgSetStr = userWeb.getPreferenceValue(svrConfig.getMasterTable() + "." + svrConfig.getItemTable(), "sizeGroupSet", false);
            List<SizeGroupSet> hideSgSetList = StrUtil.isNotBlank(hideSgSetStr) ? JsonUtil.readValueToList(hideSgSetStr, SizeGroupSet.class) : null;
            ArrayList<SizeGroupSet> dispalySizeGroupSet = new ArrayList<>();
            sgset.stream().forEach(item -> {
                // 可编辑的尺码数组不能被隐藏
                if (item.isEditable()) {
                    dispalySizeGroupSet.add(item);
                    return;
                }
                if (CollUtil.isNotEmpty(hideSgSetList)) {
                    for (SizeGroupSet hideSgSetItem : hideSgSetList) {
                        // Names match case-insensitively. Sets with a blank name can never be
                        // hidden by preference.
                        if (StrUtil.isNotBlank(item.getName()) && item.getName().equalsIgnoreCase(hideSgSetItem.getName())) {
                            item.setHide(true);
                            break;
                        }
                    }
                }
                // Sets already flagged hidden in the server config are dropped too, not only those
                // matched by preference.
                if (item.getHide() == null || !item.getHide()) {
                    dispalySizeGroupSet.add(item);
                }
            });
            // Assigned only after the whole list is built. If parsing fails, the original set list
            // stays in place.
            svrConfig.setSgset(dispalySizeGroupSet);
        } catch (Exception e) {
            logger.error("Fail to read sizeGroupSet from user preferenct,hideSgSetStr:{},errorMsg:{}", hideSgSetStr, e.getMessage());
        }
    }

    protected int getProductIdFromRowKey(Map<String, Object> columnValuesByRowKey) {
        // Row-key column values are keyed by lower-cased column name. A value that cannot be
        // converted yields -1, and a missing value throws.
        Object o = columnValuesByRowKey.get(pdtIdColumn.getName().toLowerCase());
        if (o != null) {
            return Tools.getInt(o, -1);
        }
        throw new NDSRuntimeException("Unexpected as product id not found in rowkey:" + new JSONObject(columnValuesByRowKey).toString());
    }

    protected JSONArray fill(ArrayList<JSONArray> sgData, ProductSize pdtSize, Object defaultValue) {
        // Returns one array per size-group set. A null sgData repeats the default row once per
        // set, and a null or empty slot is replaced by it. For example, with 3 sets, [null, X, []]
        // gives [default, X, default].
        ArrayList<SizeGroupSet> sgset = svrConfig.getSgset();
        // The product's size group must be present in groups, which prepare loaded.
        MSizeGroup sizeGroup = groups.get(pdtSize.getSizeGroupId());
        JSONArray sgRow = new JSONArray();
        JSONArray sgOne = sizeGroup.toEditableRow(pdtSize, defaultValue);
        if (sgData == null) {
            for (SizeGroupSet sgs : sgset) {
                sgRow.put(sgOne);
            }
        } else {
            for (JSONArray row : sgData) {
                if (row == null || row.length() == 0) {
                    row = sgOne;
                }
                sgRow.put(row);
            }
        }
        return sgRow;
    }

    protected void checkColumns(String... column) {
        // Stops at the first name the item table lacks and reports it in the exception.
        for (String s : column) {
            if (manager.getColumn(itemTable.getName(), s) == null) {
                throw new NDSRuntimeException("Not found column " + s + " in table " + itemTable.getName());
            }
        }
    }

    protected HashMap<Integer, MSizeGroup> loadSizeGroups() throws Exception {
        HashMap<Integer, MSizeGroup> map = new HashMap<Integer, MSizeGroup>();
        // Asks SizeManager which size group ids this object's items use, then loads their
        // definitions. No ids gives an empty map.
        ArrayList<Integer> sgIds = SizeManager.getInstance().getSizeGroups(objectId, masterTable, itemTable, conn);
        if (sgIds.size() > 0) {
            ArrayList<MSizeGroup> mSizeGroups = SizeManager.getInstance().loadServerSizeGroups(sgIds);
            mSizeGroups.forEach(sg -> {
                MSizeGroup group = map.put(sg.getId(), sg);
            });
        }
        return map;
    }

    protected HashMap<String, SGRow> getSizeGroupSetData(boolean isFilterByRowKeys) throws Exception {
        HashMap<String, SGRow> sgsetData = new HashMap<>();
        ArrayList<SizeGroupSet> sgset = svrConfig.getSgset();//size_breakdown
        // One combined query fetches every set that has no dataSQL and is not a ratio plan. Its
        // result is keyed by lower-cased set name.
        HashMap<String, HashMap<String, SizeValues>> sgDataMap = loadSGDataBySingleSizeColumnOfSetNames(isFilterByRowKeys);

        int sgSetSize = sgset.size();
        // Each set is resolved in one of three ways: a ratio plan, the combined query, or its own
        // ad SQL by dataSQLType. An unsupported type throws. Results are merged per row key at the
        // set's index.
        for (int i = 0; i < sgset.size(); i++) {
            SizeGroupSet sgs = sgset.get(i);
            String sqlName = sgs.getDataSQL();

            HashMap<String, SizeValues> sgData = null;
            if (Validator.isNull(sqlName)) {
                if (sgs.isRatioPlan()) {
                    sgData = loadRatioPlan(sgs);
                } else {
                    //读取库存值等类型
                    sgData = sgDataMap.get(sgs.getName().toLowerCase());
                }
            } else {
                String dtype = sgs.getDataSQLType();
                RowTypeEnum rowTypeEnum = RowTypeEnum.parseValue(dtype);
                if (rowTypeEnum == RowTypeEnum.SingleSizeColumn) {
                    sgData = loadSGDataBySingleSizeColumnOfAdSQL(sqlName);
                } else if (rowTypeEnum == RowTypeEnum.MultiplSizeColumns) {
                    sgData = loadSGDataByMultipleSizeColumns(sqlName);
                } else {
                    throw new NDSRuntimeException(MessageFormat.format("Not support {0} as dataSQLType for sgset name={1}", dtype, sgs.getName()));
                }
            }
            if (sgData != null) {
                for (String rowKey : sgData.keySet()) {
                    SizeValues svs = sgData.get(rowKey);
                    SGRow sgRow = sgsetData.get(rowKey);
                    if (sgRow == null) {
                        // Created the first time any set returns data for a row key, with one null
                        // slot per set. The SGRow takes its size group id from that first set's
                        // values.
                        sgRow = new SGRow(svs.sizeGroup.getId(), sgSetSize);
                        sgsetData.put(rowKey, sgRow);
                    }
                    // Sets that return nothing for a row leave their slot null, and fill
                    // substitutes the default row later.
                    sgRow.sgData.set(i, svs.values);
                    sgRow.sgCSSList.set(i, svs.cssList);
                }
            }
        }
        return sgsetData;
    }

    private HashMap<String, HashMap<String, SizeValues>> loadSGDataBySingleSizeColumnOfSetNames(boolean isFilterByRowKeys) {
        String[] sgsetNames = getSGSetNamesWithoutDataSQL();
        QueryUtils.SQLWithParams sqlWithParams = buildSGSetSQL(sgsetNames, isFilterByRowKeys);
        HashMap<String, HashMap<String, SizeValues>> ret = new HashMap<>();
        // Each result row describes one item row and one size. Every set name is a column holding
        // that size's quantity, and the result maps set name to row key to SizeValues.
        engine.doQueryObjectResultSet(sqlWithParams.getSQL(), sqlWithParams.getParams(), conn, new JSONObjResultHandler() {
            @Override
            public void handleRow(JSONObject row) throws Exception {
                String rowKey = row.getString("rk");
                // Rows for keys outside the loaded rows are ignored.
                if (!rowKeys.contains(rowKey)) {
                    return;
                }
                int pdtId = row.getInt("pdtid");
                int sgId = row.getInt("sgid");
                int szId = row.getInt("szid");
                for (String sgsName : sgsetNames) {
                    Number qty = row.getNumber(sgsName);
                    MSizeGroup sgObj = groups.get(sgId);
                    if (sgObj == null) {
                        logger.error("not found size group id=" + sgId + " in previous sizegroup redis, need reload sizegroup cache");
                        throw new NDSRuntimeException("Internal Error: not found size group id=" + sgId + " in previous cache, refresh cache and try again");
                    }
                    HashMap<String, SizeValues> rowKeyValues = ret.get(sgsName);
                    if (rowKeyValues == null) {
                        rowKeyValues = new HashMap<>();
                        ret.put(sgsName, rowKeyValues);
                    }
                    SizeValues sizeValues = rowKeyValues.get(rowKey);
                    if (sizeValues == null) {
                        ProductSize pdtSizeObj = pdtSizeMap.get(pdtId);
                        if (pdtSizeObj == null) {
                            throw new NDSRuntimeException("Not found pdtsize for pdtid=" + pdtId);
                        }
                        sizeValues = new SizeValues(pdtSizeObj, sgObj);
                        rowKeyValues.put(rowKey, sizeValues);
                    }
                    // Converts the size id into the position within the size group, so quantities
                    // land in size order.
                    int sizeIndex = sgObj.getSizeIndex(szId);
                    sizeValues.values.put(sizeIndex, qty);
                    // An optional "<set>_css" column carries a style for the same size position.
                    String css = row.optString(sgsName.toLowerCase() + "_css");
                    sizeValues.setCssByIndex(sizeIndex, css);
                }
            }
        });
        return ret;
    }

    /**
     * 获取未配置dataSQL且不是比例计划的尺码区名称
     *
     * @return
     */
    private String[] getSGSetNamesWithoutDataSQL() {
        // Names are lower-cased and later used directly as item-table column names in the combined
        // query. buildSGSetSQL therefore checks that they exist.
        return svrConfig.getSgset().stream().filter(e -> (e.getDataSQL() == null && !e.isRatioPlan())).map(e -> e.getName().toLowerCase()).toArray(String[]::new);
    }

    protected void validateGroupColumnSelections() throws Exception {
        // Full-data mode needs no group selections, and forceGroupCols stays null.
        if (isFullData()) {
            return;
        }
        ArrayList<GroupColumn> groupColumns = svrConfig.getGroupColumns();
        if (groupColumns == null || groupColumns.size() == 0) {
            return;
        }
        // if user choice some force column selections, then user must select them
        forceGroupCols = groupColumns.stream().filter(gc -> gc.isForce() && !manager.getColumn(itemTable.getName(), gc.getCol()).isVirtual()).map(gc -> gc.getCol().toUpperCase()).collect(Collectors.toSet());
        JSONObject gcols = requestObj.optJSONObject("group_columns");
        // Without any group selections the request passes only if no force column is configured.
        if (gcols == null || gcols.length() == 0) {
            if (forceGroupCols.size() > 0) {
                throw new NDSRuntimeException("Must select some rows in forceful group list");
            } else {
                return;
            }
        }
        for (String groupColumn : forceGroupCols) {
            // Keys are matched case-sensitively against the upper-cased names. A key with an empty
            // value array still passes.
            if (!gcols.has(groupColumn)) {
                throw new NDSRuntimeException("Must select some rows in group list " + groupColumn);
            }
        }
    }

    protected Expression constructFilterWithGroupColumnSelections() throws Exception {
        // Builds the item filter like loadRowData, but without the query-list id and with range
        // -1. It then adds "ref column = objectId" and one IN list per non-empty group column.
        // loadRatioPlan hands the combined expression to RatioFinder.
        JSONObject filter = requestObj.optJSONObject("filter");
        JSONObject tra = new JSONObject();
        tra.put("count", false);
        tra.put("table", itemTable.getName());
        tra.put("range", -1);
        tra.put("params", filter);
        ArrayList<ColumnLink> selections = new ArrayList<>();
        QueryRequestImpl queryRequest = AjaxUtils.parseRestQuery(tra, userWeb.getSession(), userWeb.getUserId(), userWeb.getLocale(), selections);
        Expression expr = new Expression(new ColumnLink(new int[]{itemRefColumn.getId()}), "=" + objectId, "");
        queryRequest.addParam(expr);
        JSONObject gcols = requestObj.optJSONObject("group_columns");
        if (gcols == null || gcols.length() <= 0) {
            return queryRequest.getParamExpression();
        }
        for (String groupColumn : gcols.keySet()) {
            JSONArray colValues = gcols.getJSONArray(groupColumn);
            if (colValues.length() == 0) {
                continue;
            }
            Column col = manager.getColumn(itemTable.getName(), groupColumn);
            if (col == null) {
                throw new NDSRuntimeException("Not found column " + groupColumn + " in table " + itemTable.getName());
            }
            // At most 1000 values per column are allowed, and more throws with the column's
            // localized name.
            if (colValues.length() > 1000) {
                throw new NDSRuntimeException("Only support 1000 selections for " + col.getDescription(userWeb.getLocale()));
            }
            boolean isString = col.getType() == Column.STRING;
            StringBuilder sb = new StringBuilder("IN(");
            // Appends every value except the last with a trailing comma, then the last. For
            // example, ["R","B"] gives IN('R','B') when the string literals are quoted by
            // QueryUtils.TO_STRING.
            for (int i = 0; i < colValues.length() - 1; i++) {
                sb.append(toSQLPart(colValues.get(i), isString)).append(",");
            }
            if (colValues.length() > 0) {
                sb.append(toSQLPart(colValues.get(colValues.length() - 1), isString));
            }
            sb.append(")");
            expr = new Expression(new ColumnLink(new int[]{col.getId()}), sb.toString(), "");
            queryRequest.addParam(expr);
        }
        return queryRequest.getParamExpression();
    }

    protected String toSQLPart(Object obj, boolean isString) {
        // Java null becomes SQL null. JSONObject.NULL also prints as null through its toString.
        if (obj == null) {
            return "null";
        }
        if (isString) {
            // For string columns, every value, numbers included, is turned into a string literal.
            return QueryUtils.TO_STRING(obj.toString());
        }
        // 非数字的值按字符串字面量处理, 避免直接拼入SQL
        if (obj instanceof Number || obj instanceof Boolean || JSONObject.NULL.equals(obj)) {
            return obj.toString();
        }
        return QueryUtils.TO_STRING(obj.toString());
    }

    /**
     * Gets size ratios from RatioFinder, using a Jedis connection that try-with-resources closes.
     * For each loaded row it picks the ratio matching the row's size-ratio key, keeps only the
     * product's available sizes and formats them per the set's percentage settings. A row with no
     * matching ratio aborts the whole load.
     */
    protected HashMap<String, SizeValues> loadRatioPlan(SizeGroupSet sgs) throws Exception {
        HashMap<String, SizeValues> ret = new HashMap<>();
        RatioRequest request = new RatioRequest();
        request.initRequestId();
        request.setMasterTable(masterTable.getName());
        request.setItemTable(itemTable.getName());
        request.setObjectId(objectId);
        Expression expr = constructFilterWithGroupColumnSelections();
        request.setItemTableFilter(expr);
        RatioResponse sizeRatios = null;
        try (Jedis jedis = WebUtils.getJedis();) {
            RatioFinder filder = new RatioFinder(request, userWeb, conn, jedis);
            sizeRatios = filder.getSizeRatios();
        }
        ItemTableSizeRatioDef sizeRatioDef = new ItemTableSizeRatioDef(itemTable);
        ArrayList<Column> srKeyColumns = sizeRatioDef.getSrKeyColumns();
        RatioResponse finalSizeRatios = sizeRatios;
        boolean isHundredPercentage = sgs.isHundredPercentageFmt();
        int scale = sgs.getFmtScale();
        cRows.forEach(row -> {
            final String rowKey = row.rowKey;
            final int pdtId = row.pdtId;
            ProductSize productSize = pdtSizeMap.get(pdtId);
            MSizeGroup sizeGroup = groups.get(productSize.getSizeGroupId());
            Map<String, Object> columnValuesByRowKey = getColumnValuesByRowKey(rowKey, svrConfig.getRowKeyColumns(), itemTable);
            // The key joins the row's size-ratio key column values with "_". For example, values
            // 12 and 3 give "12_3".
            String srKey = srKeyColumns.stream().map(col -> columnValuesByRowKey.get(col.getName().toLowerCase()).toString()).collect(Collectors.joining("_"));

            // The key is looked up in the ratio response's key map. A missing entry goes to the
            // exception below.
            Integer ratioId = finalSizeRatios.getRatioKeys().get(srKey);
            float[] ratios = null;
            if (ratioId != null) {
                if (finalSizeRatios.getRowType() == RowTypeEnum.MultiplSizeColumns) {
                    ratios = finalSizeRatios.getRatioValuesOfArray().get(ratioId);
                } else if (finalSizeRatios.getRowType() == RowTypeEnum.SingleSizeColumn) {
                    HashMap<String, Float> sizeIdxMap = finalSizeRatios.getRatioValuesOfMap().get(ratioId);
                    // Map-shaped ratios, keyed by size, are converted to an array in the size
                    // group's order.
                    ratios = sizeGroup.toSizeArray(sizeIdxMap);
                }
                // 从产品的实际可用尺码中给出尺码比例, 使用产品的 size 和尺码表返回的 size 取交集作为显示的 size
                int[] availableSizes = sizeGroup.availableSizes(productSize);
                // Ratios for sizes the product lacks are cleared before the percentages are
                // formatted.
                float[] pdtSizeRatio = SizeManager.getInstance().clearNoneExistsSizeRatios(ratios, availableSizes, true);
                BigDecimal[] finalRatios = SizeManager.getInstance().formatPercentage(pdtSizeRatio, isHundredPercentage, scale);
                SizeValues sizeValues = new SizeValues(productSize, sizeGroup);
                for (int i = 0; i < pdtSizeRatio.length; i++) {
                    // Values land only in positions that are not null in the SizeValues default
                    // row; see setValueByIndex.
                    sizeValues.setValueByIndex(i, finalRatios[i]);
                }
                ret.put(rowKey, sizeValues);
            } else {
                throw new NDSRuntimeException("Unexpected result for size curve fetching: no return data");
            }
        });
        return ret;
    }

    /**
     * Runs the named ad SQL with $id bound to objectId. Column 0 is the row key, 1 the product id,
     * 2 the size group id, and 3 onward the quantities in size order.
     */
    protected HashMap<String, SizeValues> loadSGDataByMultipleSizeColumns(String sqlName) throws Exception {
        HashMap<String, SizeValues> ret = new HashMap<>();
        VelocityContext vc = VelocityUtils.createContext();
        vc.put("id", objectId);
        JSONArray rows = AdSqlUtils.getDataArrayByADSQL(sqlName, vc, conn, false);
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            String rowKey = row.getString(0);
            int pdtId = row.getInt(1);
            // Filtered by product id rather than row key, so any row key of a loaded product is
            // kept.
            if (!pdtIds.contains(pdtId)) {
                continue; // could any product out of filter condition
            }
            int sgId = row.getInt(2);
            MSizeGroup sgObj = groups.get(sgId);
            if (sgObj == null) {
                logger.error("not found size group id=" + sgId + " in previous sizegroup redis, need reload sizegroup cache");
                throw new NDSRuntimeException("Internal Error: not found size group id=" + sgId + " in previous cache, refresh cache and try again");
            }
            SizeValues sizeValues = ret.get(rowKey);
            if (sizeValues == null) {
                ProductSize pdtSizeObj = pdtSizeMap.get(pdtId);
                if (pdtSizeObj == null) {
                    throw new NDSRuntimeException("Not found pdtsize for pdtid=" + pdtId);
                }
                sizeValues = new SizeValues(pdtSizeObj, sgObj);
                ret.put(rowKey, sizeValues);
            }
            // Columns beyond the size group's width are ignored. For example, a 4-size group
            // reading a row of 9 columns uses only columns 3 to 6. A repeated row key overwrites
            // the same positions.
            for (int j = 3; j < row.length() && j - 3 < sizeValues.values.length(); j++) {
                Number qty = row.optNumber(j);
                sizeValues.values.put(j - 3, qty);
            }
        }
        return ret;
    }

    protected String replaceGroupColumns(String sql) {
        if (isFullData()) {
            int idx = sql.indexOf("/*groupcolumn_begin*/");
            if (idx >= 0) {
                sql = sql.substring(0, idx);
            }
            return sql;
        }
        // Otherwise the marker is removed and the text after it is kept.
        sql = StringUtils.replace(sql, "/*groupcolumn_begin*/", "");
        if (forceGroupCols == null) {
            return sql;
        }
        JSONObject gcols = requestObj.optJSONObject("group_columns");
        // Only force columns are substituted. validateGroupColumnSelections has already ensured
        // that gcols exists and has every one of these keys.
        for (String groupColumn : forceGroupCols) {
            JSONArray colValues = gcols.getJSONArray(groupColumn);
            Column col = manager.getColumn(itemTable.getName(), groupColumn);
            if (colValues.length() > 1000) {
                throw new NDSRuntimeException("Only support 1000 selections for " + col.getDescription(userWeb.getLocale()));
            }
            boolean isString = col.getType() == Column.STRING;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < colValues.length() - 1; i++) {
                sb.append(toSQLPart(colValues.get(i), isString)).append(",");
            }
            if (colValues.length() > 0) {
                sb.append(toSQLPart(colValues.get(colValues.length() - 1), isString));
            }
            // The placeholder is $<COLUMN>_LIST$, and it is replaced by a bare comma list. For
            // example, COLOR values ["R","B"] fill "$COLOR_LIST$" with the two literals, so the
            // SQL must supply the surrounding IN(...).
            sql = StringUtils.replace(sql, "$" + groupColumn.toUpperCase() + "_LIST$", sb.toString());
        }
        return sql;
    }

    protected HashMap<String, SizeValues> loadSGDataBySingleSizeColumnOfAdSQL(String sqlName) throws Exception {
        VelocityContext vc = VelocityUtils.createContext();
        vc.put("id", objectId);
        // The ad SQL is parsed with $id = objectId, and its group-column placeholders are resolved
        // before it runs.
        QueryUtils.SQLWithParams sp = AdSqlUtils.parseADSQL(sqlName, vc, conn);
        String sql = replaceGroupColumns(sp.getSQL());
        JSONArray rows = engine.doQueryJSONArray(sql, sp.getParams(), conn);
        return loadSGDataBySingleSizeColumn(rows);
    }

    protected HashMap<String, SizeValues> loadSGDataBySingleSizeColumnOfSQL(QueryUtils.SQLWithParams sp) throws Exception {
        // Runs prebuilt SQL as given, with no group-column substitution.
        JSONArray rows = engine.doQueryJSONArray(sp.getSQL(), sp.getParams(), conn);
        return loadSGDataBySingleSizeColumn(rows);
    }

    /**
     * Expected columns are 0 row key, 1 product id, 2 size group id, 3 size id, 4 quantity, and an
     * optional 5 style. Several rows per row key fill different sizes of the same SizeValues.
     */
    protected HashMap<String, SizeValues> loadSGDataBySingleSizeColumn(JSONArray rows) throws Exception {
        HashMap<String, SizeValues> ret = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            String rowKey = row.getString(0);
            if (!rowKeys.contains(rowKey)) {
                continue; // could any product out of filter condition
            }
            int pdtId = row.getInt(1);
            int sgId = row.getInt(2);
            int szId = row.getInt(3);
            Number qty = row.getNumber(4);
            MSizeGroup sgObj = groups.get(sgId);
            if (sgObj == null) {
                logger.error("not found size group id=" + sgId + " in previous sizegroup redis, need reload sizegroup cache");
                throw new NDSRuntimeException("Internal Error: not found size group id=" + sgId + " in previous cache, refresh cache and try again");
            }
            SizeValues sizeValues = ret.get(rowKey);
            if (sizeValues == null) {
                ProductSize pdtSizeObj = pdtSizeMap.get(pdtId);
                if (pdtSizeObj == null) {
                    throw new NDSRuntimeException("Not found pdtsize for pdtid=" + pdtId);
                }
                sizeValues = new SizeValues(pdtSizeObj, sgObj);
                ret.put(rowKey, sizeValues);
            }
            int sizeIndex = sgObj.getSizeIndex(szId);
            sizeValues.values.put(sizeIndex, qty);
            if (row.length() > 5) {
                sizeValues.setCssByIndex(sizeIndex, row.optString(5));
            }
        }
        return ret;
    }

    protected QueryUtils.SQLWithParams buildSGSetSQL(String[] sgsNames, boolean isFilterByRowKeys) {
        // The set names become selected columns. They must exist in the item table, as must the
        // ASI and product columns used by the joins.
        checkColumns(ArrayUtils.addAll(sgsNames, "M_ATTRIBUTESETINSTANCE_ID", "M_PRODUCT_ID"));
        String itemTableSQL = itemTable.getRealTableName();
        String itemTableName = itemTable.getName();
        // For a table that is not an SQLTable, the item rows come from a CTE named "a", so the
        // columns are qualified with "a".
        if (!(itemTable instanceof SQLTable)) {
            itemTableName = "a";
        }
        StringBuilder sql = new StringBuilder();
        String rowkeyColumn = buildRowKeySelection(svrConfig.getRowKeyColumns(), itemTableName);
        ArrayList<Object> params = new ArrayList<>();
        if (itemTable instanceof SQLTable) {
            SqlContext context = new SqlContext();
            context.setQuerySession(userWeb.getSession());
            SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(context);
            // An SQLTable's own SQL source is inlined as a subquery. Its bound parameters go first
            // because they come first in the text.
            BoundSql boundSql = sqlSourceBuilder.parse(((SQLTable) itemTable).getSQLSource()).getBoundSql();
            itemTableSQL = "(" + boundSql.getSql() + ")";
            params.addAll(Arrays.asList(boundSql.getParameterValues()));
            sql.append("select ");
        } else {
            // The CTE's single ? is the item reference column, bound to objectId. It is added
            // first to match placeholder order.
            sql.append("with a as (").append(getItemTableReadSQL()).append(") select ");
            params.add(objectId);
        }
        // Style columns are added only for sets flagged as CSS columns and included in the
        // requested names.
        ArrayList<String> sgCssList = new ArrayList(Arrays.asList(sgsNames));
        svrConfig.getSgset().stream()
                .filter(sizeGroupSet -> (sizeGroupSet.isCssColumn() && Arrays.stream(sgsNames).anyMatch(sizeGroupSet.getName()::equalsIgnoreCase)))
                .map(sizeGroupSet -> (sizeGroupSet.getName() + "_css"))
                .forEach(e -> sgCssList.add(e));

        // Sizes are resolved through the ASI's value2_id. The joins to product and ASI use the
        // item table's M_PRODUCT_ID and M_ATTRIBUTESETINSTANCE_ID.
        sql.append(rowkeyColumn).append(" rk,p.id pdtid, p.m_sizegroup_id sgid, asi.value2_id szid")
                .append(sgCssList.isEmpty() ? "" : ", " + String.join(",", sgCssList))
                .append(" from ").append(itemTableSQL).append(" ").append(itemTableName)
                .append(", m_product p, M_ATTRIBUTESETINSTANCE asi where p.id=").append(itemTableName).append(".M_PRODUCT_ID and asi.id=").append(itemTableName).append(".M_ATTRIBUTESETINSTANCE_ID and ")
                .append(itemRefColumn.getName()).append("=?");
        // Binds the "ref column = ?" placeholder. It must follow the CTE or subquery parameters
        // and come before any rowkey IN parameters.
        params.add(objectId);
        sql.append(toGroupColumnWhereClause(itemTableName));
        if (isFilterByRowKeys) {
            // Row keys are split into IN lists of at most 1000 each, filtered on the same rowkey
            // expression that is selected as rk.
            Partition<String> partition = new Partition<>(new ArrayList(rowKeys), 1000);
            QueryUtils.SQLWithParams inSQL = partition.toSQLWhereClauseWithParams(rowkeyColumn);
            if (inSQL != null) {
                sql.append(" AND ").append(inSQL.getSQL());
                params.addAll(Arrays.asList(inSQL.getParams()));
            }
        }
        return new QueryUtils.SQLWithParams(sql.toString(), params.toArray());
    }

    private String getItemTableReadSQL() {
        // Reads all item-table columns for the rows referencing the master record, restricted by
        // the user's level-1 security filter. The ? is bound to objectId by buildSGSetSQL.
        QueryRequestImpl query = engine.createRequest(userWeb.getSession());
        query.setMainTable(itemTable.getId());
        query.addSelection(itemTable.getName() + ".*", "*");
        query.addParam(itemRefColumn.getId(), "=?");
        query.addParam(userWeb.getSecurityFilter(itemTable.getName(), 1));
        String sql = query.toSQL(false);
        return sql;
    }

    protected ArrayList<CommonRowData> loadRowData() throws Exception {
        JSONObject filter = requestObj.optJSONObject("filter");
        //QUERY_FILTER
        JSONObject tra = new JSONObject();
        // The query-list id decides the selected columns, and "range" from the request limits the
        // rows, with -1 by default.
        tra.put("qlcid", svrConfig.getQlc());
        tra.put("count", false);
        tra.put("table", itemTable.getName());
        tra.put("range", requestObj.optInt("range", -1));
        tra.put("params", filter);
        ArrayList<ColumnLink> selections = new ArrayList<>();
        QueryRequestImpl queryRequest = AjaxUtils.parseRestQuery(tra, userWeb.getSession(), userWeb.getUserId(), userWeb.getLocale(), selections);
        if (svrConfig.getRowKeyColumns() == null || svrConfig.getRowKeyColumns().size() == 0) {
            throw new NDSRuntimeException("Must set rowKeyColumns in ad_sql#" + svrConfig.getName());
        }
        // This runs before the rowkey and product selections are appended, so only the query
        // list's own selections are affected.
        updateSelections(queryRequest); // for virutal column

        String rowkeyColumn = buildRowKeySelection(svrConfig.getRowKeyColumns(), itemTable.getName());
        // The row key and product id are appended last. Their result positions are therefore
        // selectionCount - 1 and selectionCount.
        queryRequest.addSelection(rowkeyColumn, "rowkey");
        queryRequest.addSelection(pdtIdColumn.getId());

        Expression expr = new Expression(new ColumnLink(new int[]{itemRefColumn.getId()}), "=" + objectId, "");
        queryRequest.addParam(expr);

        //加上分组列的选择条件
        JSONObject gcols = requestObj.optJSONObject("group_columns");
        if (gcols != null && gcols.length() > 0) {
            for (String groupColumn : gcols.keySet()) {
                JSONArray colValues = gcols.getJSONArray(groupColumn);
                if (colValues.length() == 0) {
                    continue;
                }
                Column col = manager.getColumn(itemTable.getName(), groupColumn);
                if (col == null) {
                    throw new NDSRuntimeException("Not found column " + groupColumn + " in table " + itemTable.getName());
                }
                if (colValues.length() > 1000) {
                    throw new NDSRuntimeException("Only support 1000 selections for " + col.getDescription(userWeb.getLocale()));
                }
                boolean isString = col.getType() == Column.STRING;
                StringBuilder sb = new StringBuilder("IN(");
                for (int i = 0; i < colValues.length() - 1; i++) {
                    sb.append(toSQLPart(colValues.get(i), isString)).append(",");
                }
                if (colValues.length() > 0) {
                    sb.append(toSQLPart(colValues.get(colValues.length() - 1), isString));
                }
                sb.append(")");
                expr = new Expression(new ColumnLink(new int[]{col.getId()}), sb.toString(), "");
                queryRequest.addParam(expr);
            }
        }
        // Distinct rows, so duplicate joins do not produce the same row key twice.
        queryRequest.isDistinct(true);
        // Counts first and rejects the request when the rows exceed maxRecords. This is skipped in
        // full-data mode or when maxRecords is not positive.
        if (!isFullData() && svrConfig.getMaxRecords() > 0) {
            String sql = queryRequest.toCountSQL();
            int cnt = Tools.getInt(engine.doQueryOne(sql, queryRequest.getSqlTableParameterValues(), conn), -1);
            logger.debug("count={}", cnt);
            if (cnt > svrConfig.getMaxRecords()) {
                throw new NDSRuntimeException("Found " + cnt + " records, please limit within " + svrConfig.getMaxRecords());
            }
        }
        String sql = queryRequest.toSQL();
        StopWatch watch = new StopWatch();
        watch.start();
        // JDBC columns are 1-based. For example, 5 selections put the row key at 6 and the product
        // id at 7.
        int selectionCount = selections.size() + 2; // 2 for rowkey & product
        ArrayList<CommonRowData> res = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = QueryUtils.createStatement(sql, queryRequest.getSqlTableParameterValues(), conn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CommonRowData crData = new CommonRowData();
                crData.rowKey = rs.getString(selectionCount - 1);
                crData.pdtId = rs.getInt(selectionCount);
                JSONArray row = new JSONArray();
                //开始计算selection选择的数字
                int rsColumnIndex = 1;
                for (int i = 0; i < selections.size(); i++) {
                    Column col = selections.get(i).getLastColumn();
                    row.put(AjaxUtils.getValueFromResultSet(rs, rsColumnIndex++, col, locale));
                }
                crData.row = row;
                res.add(crData);
            }
        } finally {
            // Close failures are swallowed so that they cannot hide the query result or the
            // original exception.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {

            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {

            }
        }

        watch.stop();
        logger.debug("({} s, cnt {}) {}", watch.getTotalTimeSeconds(), res.size(), sql);
        return res;
    }

    protected void updateSelections(QueryRequestImpl request) {
        ArrayList selections = request.getAllSelectionColumnLinks();
        request.getAllSelectionDescriptions();
        for (int i = 0; i < selections.size(); i++) {
            Object select = selections.get(i);
            if (select instanceof ColumnLink) {
                // Single-column selections whose column has a "gridFunc" JSON prop are replaced by
                // the literal "1". The selection count stays the same, so the position arithmetic
                // in loadRowData holds.
                if (((ColumnLink) select).length() == 1 && ((ColumnLink) select).getLastColumn().getJSONProp("gridFunc") != null) {
                    selections.set(i, "1"); // mock select null
                }
            }
        }
    }

    protected String toGroupColumnWhereClause(String itemTableName) {
        StringBuilder sql = new StringBuilder();
        JSONObject gcols = requestObj.optJSONObject("group_columns");
        // Without group selections, and outside full-data mode, the query is limited to the loaded
        // product ids in IN chunks of 1000.
        if (gcols == null || gcols.length() <= 0) {
            if (!isFullData()) {
                Partition<Integer> partition = new Partition<Integer>(new ArrayList(pdtIds), 1000);
                String inSQL = partition.toSQLWhereClause(itemTableName + "." + pdtIdColumn.getName(), false);
                if (inSQL != null) {
                    sql.append(" AND ").append(inSQL);
                }
            }
            return sql.toString();
        }
        for (String groupColumn : gcols.keySet()) {
            JSONArray selections = gcols.getJSONArray(groupColumn);
            if (selections.length() == 0) {
                continue;
            }
            Column col = manager.getColumn(itemTable.getName(), groupColumn);
            if (col == null) {
                throw new NDSRuntimeException("Not found column " + groupColumn + " in table " + itemTable.getName());
            }
            // Virtual columns have no stored column to filter on, so they add no condition.
            if (col.isVirtual()) {
                continue;
            }
            String inSQL = null;
            // Number and date-number values are read as ints, and string values as quoted strings.
            // Any other column type throws.
            if (col.getType() == Column.DATENUMBER || col.getType() == Column.NUMBER) {
                ArrayList<Integer> list = new ArrayList();
                for (int i = 0; i < selections.length(); i++) {
                    list.add(selections.getInt(i));
                }
                Partition<Integer> partition = new Partition<>(list, 1000);
                inSQL = partition.toSQLWhereClause(itemTableName + "." + col.getName(), false);
            } else if (col.getType() == Column.STRING) {
                ArrayList<String> list = new ArrayList();
                for (int i = 0; i < selections.length(); i++) {
                    list.add(selections.getString(i));
                }
                Partition<String> partition = new Partition<>(list, 1000);
                inSQL = partition.toSQLWhereClause(itemTableName + "." + col.getName(), true);
            } else {
                throw new NDSRuntimeException("Not supported column type:" + col.getType() + " for group column " + groupColumn);
            }
            if (inSQL != null) {
                sql.append(" AND ").append(inSQL);
            }
        }
        return sql.toString();
    }

    protected ArrayList<Column> simplifyColumns(Table itemTable) {
        // Lists standard system columns that are excluded. Names containing ";" and virtual
        // columns are skipped as well.
        String[] stdColumns2 = new String[]{"ID", "M_ATTRIBUTESETINSTANCE_ID", "ASI", "AD_CLIENT_ID", "AD_ORG_ID", "ISACTIVE", "MODIFIERID", "OWNERID", "MODIFIEDDATE", "CREATIONDATE", "OWNERID", "MODIFIERID"};
        HashSet stdColumns = new HashSet(Arrays.asList(stdColumns2));
        ArrayList<Column> ret = new ArrayList();
        for (Column col : itemTable.getAllColumns()) {
            String colName = col.getName();
            if (stdColumns.contains(colName) || colName.contains(";") || col.isVirtual()) {
                continue;
            }
            ret.add(col);
        }
        return ret;
    }

    protected String summary() throws Exception {
        String result = "";
        // Without a summary SQL, the text is built from master columns that define a subtotal
        // method, read for the row id = objectId.
        if (Validator.isNull(svrConfig.getSummarySQL())) {
            StringBuilder summarySQL = new StringBuilder();
            Locale locale = userWeb.getLocale();
            summarySQL.append("select ");
            ArrayList<Column> allColumns = masterTable.getAllColumns();
            ArrayList<Column> sumColumns = new ArrayList<Column>();
            for (Column col : allColumns) {
                if (col.getSubTotalMethod() != null) {
                    summarySQL.append(col.getName()).append(",");
                    sumColumns.add(col);
                }
            }
            // No subtotal columns, or no master row, gives an empty summary.
            if (sumColumns.size() == 0) {
                return "";
            }
            // Removes the comma left after the last selected column name.
            summarySQL.deleteCharAt(summarySQL.length() - 1);
            summarySQL.append(" from ").append(masterTable.getRealTableName()).append(" where id=?");
            JSONArray rows = engine.doQueryJSONArray(summarySQL.toString(), new Object[]{objectId}, conn);
            if (rows.length() == 0) {
                return "";
            }
            StringBuilder ret = new StringBuilder();
            JSONArray row = rows.getJSONArray(0);
            for (int i = 0; i < row.length(); i++) {
                // Result columns follow the order of sumColumns, so position i maps to the same
                // column.
                Column col = sumColumns.get(i);
                String val = QueryUtils.getPrintDecimalFormat(col.getScale()).format(row.optDouble(i, 0));
                ret.append(col.getDescription(locale)).append(": ").append(val).append(", ");
            }
            // Drops the trailing ", ". For example, two columns give "A: 1, B: 2".
            return ret.substring(0, ret.length() - 2);
        }
        VelocityContext vc = VelocityUtils.createContext();
        vc.put("id", objectId);
        // The configured ad SQL runs with $id bound. The first cell of the first row is used, or
        // the first element when the result is flat.
        JSONArray data = AdSqlUtils.getDataArrayByADSQL(svrConfig.getSummarySQL(), vc, conn, false);
        if (data.length() > 0) {
            return data.optJSONArray(0) == null ? data.optString(0) : data.getJSONArray(0).optString(0);
        }
        return "";
    }

    /**
     * Per-row values for one size-group set, indexed by size position in the group. cssList is
     * created only when a style is first set.
     */
    protected class SizeValues {
        protected int pdtId;
        protected MSizeGroup sizeGroup;
        protected JSONArray values;
        protected JSONArray cssList;

        public SizeValues(ProductSize pdtSizeObj, MSizeGroup sizeGroup) {
            this.pdtId = pdtSizeObj.getId();
            this.sizeGroup = sizeGroup;
            //未配置/gridSetting/cellDefaultValueIsZero时,默认值为0
            boolean cellDefaultValueIsZero= svrConfig.getProps().at("/gridSetting/cellDefaultValueIsZero").asBoolean(true);
            // The default is 0 unless /gridSetting/cellDefaultValueIsZero is false, in which case
            // it is JSON null.
            Object cellDefaultValue=cellDefaultValueIsZero? 0: JSONObject.NULL;
            this.values = sizeGroup.toEditableRow(pdtSizeObj, cellDefaultValue);
        }

        public void setCssByIndex(int index, String css) {
            if (Validator.isNotNull(css)) {
                if (cssList == null) {
                    cssList = new JSONArray();
                    // Padded with nulls to the values length, so a style can be placed at any size
                    // index.
                    for (int i = 0; i < values.length(); i++) {
                        cssList.put(JSONObject.NULL);
                    }
                }
                cssList.put(index, css);
            }
        }

        public void setValueBySizeId(int sizeId, Number value) {
            // Converts the size id to its position in the group before storing.
            int index = sizeGroup.getSizeIndex(sizeId);
            values.put(index, value);
        }

        public void setValueByIndex(int index, Number value) {
            // Only overwrites positions that already hold a non-null value, so null positions in
            // the default row stay null.
            if (!values.isNull(index)) {
                values.put(index, value);
            }
        }
    }

    protected class SGRow {
        protected int sgId;
        protected ArrayList<JSONArray> sgData;
        protected ArrayList<JSONArray> sgCSSList;

        /**
         * sgData and sgCSSList get one null slot per set. A slot stays null until that set
         * supplies values or styles for the row.
         */
        public SGRow(int sgId, int sgDataSize) {
            this.sgId = sgId;
            sgData = new ArrayList();
            sgCSSList = new ArrayList();
            for (int i = 0; i < sgDataSize; i++) {
                sgData.add(null);
                sgCSSList.add(null);
            }

        }
    }

    /**
     * One loaded item row: its row key, its product id and its display values in selection order.
     */
    protected class CommonRowData {
        protected String rowKey;
        protected int pdtId;
        protected JSONArray row;
    }
}
