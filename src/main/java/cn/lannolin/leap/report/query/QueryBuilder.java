/*
 * Builds a pivot-grid data query over a query definition, runs it, and returns either JSON rows
 * with column metadata or an Excel file. The constructor first fetches pivot column values with
 * their own queries, turns expanded group keys back into stored values and decides which row-group
 * levels to select. Each doQuery or doExportExcel call then rebuilds the query in
 * prepareSQLWithParams: selections, join aliases, measures, filters, paging and ordering. That
 * step fills querySelections, which createResponse reads afterwards to describe the result
 * columns. Pivot measures are DECODE-based aggregates keyed m1, m2, ..., and getSecondaryColumns
 * repeats the same cartesian order to label them.
 */
package cn.lannolin.leap.report.query;

import cn.lannolin.leap.report.constant.FieldTypeEnum;
import cn.lannolin.leap.report.constant.SortEnum;
import cn.lannolin.leap.report.dto.Dimension;
import cn.lannolin.leap.report.dto.Field;
import cn.lannolin.leap.report.dto.Measure;
import cn.lannolin.leap.report.dto.QueryDef;
import cn.lannolin.leap.report.dto.ResultColumn;
import cn.lannolin.leap.report.query.filter.ColumnFilter;
import cn.lannolin.leap.report.query.filter.NumberColumnFilter;
import cn.lannolin.leap.report.query.filter.SetColumnFilter;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.excel.ExcelUtil;
import com.cyrelix.nea.core.excel.ExcelWriter;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.util.ColumnInterpretException;
import com.cyrelix.nea.util.ColumnInterpreter;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.PairTable;
import com.cyrelix.nea.util.Validator;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class QueryBuilder {
    private static final Logger log = LoggerFactory.getLogger(QueryBuilder.class);

    private QueryEngine engine = QueryEngine.getInstance();
    private TableManager manager = TableManager.getInstance();
    /**
     * Connection that every query here runs on; this class uses it but never closes it.
     */
    private Connection conn;
    private DataRequest request;
    private PivotParam pivotParam;
    private QueryDef queryDef;
    private UserWebImpl userWeb;
    /**
     * Recreated by every prepareSQLWithParams call; the selection, alias, measure, filter and
     * order steps all add to this request, so they only work after it has been created there.
     */
    private QueryRequestImpl query;
    /**
     * Recreated per prepare call; its final contents are passed as the SQL parameters.
     */
    private ArrayList whereParams;
    /**
     * Ids of all row-group columns, outermost level first.
     */
    private List<String> rowGroups;

    /**
     * Row-group ids selected when loading grouped rows: either all of them or only the levels down
     * to one below the expanded path.
     */
    private List<String> rowGroupsToInclude;
    /**
     * True while fewer group keys than row-group levels are given, so the rows are aggregates
     * rather than detail rows.
     */
    private boolean isGrouping;
    /**
     * Stored values of the expanded row-group path; entry i belongs to row group i and becomes an
     * equality filter in addFilter.
     */
    private List<String> groupKeys;
    /**
     * Pivot column id mapped to its raw distinct values, in pivot column order; this order fixes
     * both the order of pivot measures and the order of their headers.
     */
    private Map<String, List<String>> pivotValues;

    /**
     * Field id mapped to the table alias used to qualify its SQL name; only pivot and value
     * columns get an entry.
     */
    private Map<String, String> fieldColumnAliasTableNames;
    /**
     * Result column keys in SELECT order: field ids for dimensions and plain measures, m1, m2, ...
     * for pivot measures. Entry i matches column i of every result row.
     */
    private List<String> querySelections;

    /**
     * Aggregate expressions for the GROUP BY query, in the same order as their m-keys or value
     * columns.
     */
    private List<MeasureCol> measureCols;

    /**
     * One aggregate SELECT expression, together with the pivot values it covers and the value
     * field it aggregates; addOrderBy sets sort when the grid orders by this measure.
     */
    class MeasureCol {
        String measureKey;
        String sqlFunc;
        /**
         * Pivot values in pivot column order followed by the value field id; null for measures
         * that are not pivoted.
         */
        List<String> groupKeys;

        Field valueField;

        SortEnum sort;

        /**
         * Works out measureKey from the group keys, using locale descriptions for values of
         * value-limited pivot columns.
         */
        MeasureCol(String sqlFunc, List<String> groupKeys, Field valueField) {
            this.sqlFunc = sqlFunc;
            this.groupKeys = groupKeys;
            this.valueField = valueField;

            // measureKey is built only for pivot measures; for other measures it stays null.
            if (groupKeys != null) {
                ArrayList uiDescKeys = new ArrayList<>(groupKeys);
                // The range stops before the last key, which is the value field id, and key i is
                // read against pivot column i. Example: keys [N, Y, amount], with the first pivot
                // column value-limited and N described as North, give North_Y_amount.
                IntStream.range(0, uiDescKeys.size() - 1)
                        .forEach(i -> {
                            Column col = pivotParam.getPivotCols().get(i).getColumnLink().getLastColumn();
                            if (col.isValueLimited()) {
                                ColumnInterpreter columnInterpreter = manager.getColumnInterpreter(col.getId());
                                if (columnInterpreter != null) {
                                    try {
                                        String desc = columnInterpreter.parseValue(groupKeys.get(i), userWeb.getLocale());
                                        uiDescKeys.set(i, desc);
                                    } catch (ColumnInterpretException e) {

                                    }
                                }
                            }
                        });
                // Keys are joined with underscores in the same order as the pivot columns.
                measureKey = String.join("_", uiDescKeys);
            }
        }

        public String getMeasureKey() {
            return measureKey;
        }

        public String getSqlFunc() {
            return sqlFunc;
        }

        public List<String> getGroupKeys() {
            return groupKeys;
        }

        public Field getValueField() {
            return valueField;
        }

        public SortEnum getSort() {
            return sort;
        }
    }

    /**
     * Pairs a value with a numeric key so that sortList can order pivot values by an aggregate or
     * by their position in a value list.
     */
    static class SortObject {
        String data;
        double sortValue;

        public String getData() {
            return data;
        }

        public double getSortValue() {
            return sortValue;
        }
    }

    /**
     * One combination of pivot values. cloneAndAdd copies the list before appending, so one
     * combination can be extended with each value column without the results sharing a list.
     */
    static class PivotColValue {
        List<String> colValues;

        public PivotColValue(List<String> colValues) {
            this.colValues = colValues;
        }

        public PivotColValue cloneAndAdd(String colValue) {
            List<String> pcv = new ArrayList<>(colValues);
            pcv.add(colValue);
            return new PivotColValue(pcv);
        }
    }

    /**
     * The order of assignments matters: reviseGroupKeys reads pivotParam, and
     * getRowGroupsToInclude reads both rowGroups and groupKeys. Pivot values are queried on conn
     * here, before any data query runs.
     */
    public QueryBuilder(DataRequest dataRequest, UserWebImpl userWeb, Connection conn) {
        this.request = dataRequest;
        this.userWeb = userWeb;
        this.conn = conn;

        this.queryDef = request.getQueryDef();
        // getPivotValues reads only request, userWeb, engine, manager and conn, so it can run
        // before pivotParam is assigned.
        this.pivotValues = getPivotValues(request.getPivotParam().getPivotCols());
        this.pivotParam = request.getPivotParam();

        this.groupKeys = reviseGroupKeys(pivotParam.getGroupKeys());
        this.rowGroups = getRowGroups();
        this.rowGroupsToInclude = getRowGroupsToInclude();
        this.isGrouping = rowGroups.size() > groupKeys.size();
    }

    /**
     * Writes the whole result to an Excel file and returns the number of data rows written.
     * prepareSQLWithParams must run before createResponse, because createResponse builds its
     * columns from the querySelections that the prepare step fills.
     */
    public int doExportExcel(String file) throws Exception {
        StopWatch watch = new StopWatch("export_qdf_" +  queryDef.getId());
        watch.start("export");

        QueryUtils.SQLWithParams sqlWithParams = prepareSQLWithParams();
        DataResult dataResult = createResponse();
        ExcelWriter writer = new ExcelWriter();
        // Each column yields its list of header lines, one line per level for pivot measures;
        // transposing turns these into header rows that run across all columns.
        List<List<String>> headers = ExcelUtil.transpose(dataResult.getColumns().stream()
                .map(resultColumn -> resultColumn.getHeaders(queryDef, userWeb.getLocale()))
                .collect(Collectors.toList()));

        writer
                .withColumnLinks(dataResult.getColumns().stream()
                        .map(ResultColumn::getFieldColumnLink)
                        .collect(Collectors.toList()))
                .withLocale(userWeb.getLocale())
                .writeHeaders(headers)
                .freezeHeaders(headers.size(), pivotParam.getRowGroupCols().size())
                .writeData(sqlWithParams.getSQL(), conn, sqlWithParams.getParams())
                .saveToFile(file);
        int dataLen = writer.getDataLength();

        watch.stop();
        log.debug("export to {} with {} lines, summary:{}", file, dataLen, watch.shortSummary());
        return dataLen;
    }

    /**
     * Maps a SELECT index to the interpreter of its value-limited column. Keys such as m1 have no
     * field and are skipped. An entry may be null when the column has no interpreter, and doQuery
     * treats that like a missing entry.
     */
    private HashMap<Integer, ColumnInterpreter> buildColumnInterpreters() {
        HashMap<Integer, ColumnInterpreter> interpreterHashMap = new HashMap<>();
        for (int colIndx = 0; colIndx < querySelections.size(); colIndx++) {
            String select = querySelections.get(colIndx);

            Field field = queryDef.getField(select);
            if (field != null) {
                ColumnLink columnLink = field.getColumnLink(true);
                if (columnLink != null && columnLink.getLastColumn().isValueLimited()) {
                    Column col = columnLink.getLastColumn();
                    int colId = col.getId();
                    ColumnInterpreter columnInterpreter = manager.getColumnInterpreter(colId);
                    interpreterHashMap.put(colIndx, columnInterpreter);
                }
            }
        }
        return interpreterHashMap;
    }

    /**
     * Paging is already part of the SQL from setLimit, so the engine call adds no offset or limit.
     * Coded values of value-limited columns are then replaced in place by their locale
     * descriptions.
     */
    public DataResult doQuery() throws Exception {
        QueryUtils.SQLWithParams sqlWithParams = prepareSQLWithParams();

        DataResult dataResult = createResponse();

        JSONArray rows = engine.doQueryJSONArray(sqlWithParams.getSQL(), sqlWithParams.getParams(), 0, -1, conn, true);
        Locale locale = userWeb.getLocale();

        HashMap<Integer, ColumnInterpreter> interpreterHashMap = buildColumnInterpreters();

        for (int colIndx = 0; colIndx < querySelections.size(); colIndx++) {
            ColumnInterpreter columnInterpreter = interpreterHashMap.get(colIndx);
            if (columnInterpreter != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.getJSONArray(i);
                    // Missing values read as null and are left untouched.
                    String value = row.optString(colIndx, null);
                    if (value != null) {
                        try {
                            String columnValueDescription = columnInterpreter.parseValue(value, locale);
                            row.put(colIndx, columnValueDescription);
                        } catch (ColumnInterpretException e) {
                            // Value doesn't exist in the column interpreter
                        }
                    }
                }
            }
        }
        dataResult.setRows(rows);

        // lastRow is set only when the page came back short. Example: with startRow 0 and endRow
        // 99, 37 rows give 37, while 100 rows give 100 > 99, which yields -1, meaning more rows
        // may follow. Without paging (endRow -1) the result is -1 whenever startRow is not
        // negative.
        int currentLastRow = pivotParam.getStartRow() + rows.length();
        int lastRow = currentLastRow <= pivotParam.getEndRow()? currentLastRow : -1;
        dataResult.setLastRow(lastRow);

        return dataResult;
    }

    /**
     * Rebuilds the request from scratch on every call. Dimensions are selected first, because
     * their position in querySelections decides the column indexes; filters and the range come
     * next, and ordering comes last.
     */
    private QueryUtils.SQLWithParams prepareSQLWithParams() {
        whereParams = new ArrayList<>();
        querySelections = new ArrayList<>();
        query = QueryEngine.getInstance().createRequest(userWeb.getSession());
        query.setMainTable(queryDef.getTable().getId());

        addDimensions();
        // Aliases must exist before buildMeasures, which uses them to qualify value and pivot
        // columns.
        addFieldColumnAliasTableNames();
        buildMeasures();
        addFilter();
        setLimit();
        String sql;
        // When no measure was built, the plain selection SQL with range is used instead of GROUP
        // BY.
        if (measureCols != null && measureCols.size() > 0) {
            List<String> funcs = measureCols.stream().map(MeasureCol::getSqlFunc).collect(Collectors.toList());
            List<String> collect = null;
            // Pivot measures are keyed m1..mN because one value field appears in many of them;
            // plain measures keep their value field id.
            if (pivotParam.isPivotMode() && pivotParam.getPivotCols().size() > 0) {
                collect = IntStream.range(0, measureCols.size()).mapToObj(i -> "m" + (i + 1)).collect(Collectors.toList());
            } else {
                collect = IntStream.range(0, measureCols.size()).mapToObj(i -> measureCols.get(i).valueField.getId()).collect(Collectors.toList());
            }
            querySelections.addAll(collect);
            // Ordering runs after the measure keys have joined querySelections, because addOrderBy
            // drops any sort entry whose key is not found there.
            addOrderBy();
            sql = query.toGroupBySQL(funcs, false);
        } else {
            addOrderBy();
            sql = query.toSQLWithRange();
        }


        // The main table's SQL parameter values are appended after any entries already in
        // whereParams.
        Object[] sqlTableParameterValues = query.getSqlTableParameterValues();
        if (sqlTableParameterValues != null && sqlTableParameterValues.length != 0)
            whereParams.addAll(Arrays.asList(sqlTableParameterValues));

        Object[] params = whereParams.toArray();

        QueryUtils.SQLWithParams sqlWithParams = new QueryUtils.SQLWithParams(sql, params);
        return sqlWithParams;
    }

    /**
     * Turns each expanded group key from its displayed description back into the stored value for
     * value-limited columns. Key i goes with row-group column i, so there can never be more keys
     * than row-group columns.
     */
    private List<String> reviseGroupKeys(List<String> groupKeys) {
        //In case the value is 'general.InProgress', we need to get the real column value 'InProgress'
        TableManager manager = TableManager.getInstance();
        return IntStream.range(0, groupKeys.size()).mapToObj(i -> {
                    String groupKey = groupKeys.get(i);
                    Field field = pivotParam.getRowGroupCols().get(i);
                    Column lastColumn = field.getColumnLink().getLastColumn();
                    if (lastColumn.isValueLimited())
                        groupKey = manager.getColumnValueByDescription(lastColumn.getId(), groupKey, userWeb.getLocale());
                    return groupKey;
                }
        ).collect(Collectors.toList());
    }

    /**
     * A one-column link lies on the main table, so its fields are qualified with the table name. A
     * longer link gets a join alias for its path without the last column; for example, a
     * three-column link gets an alias for the table reached by its first two columns.
     */
    private void addFieldColumnAliasTableNames() {
        this.fieldColumnAliasTableNames = new HashMap<>();

        Stream<Field> fieldStream = Stream.concat(pivotParam.getPivotCols().stream(), pivotParam.getValueCols().stream());
        fieldStream.forEach(field -> {
            ColumnLink columnLink = field.getColumnLink(true);
            String alias;
            if (columnLink.length() > 1)
                alias = query.addAliasTable(columnLink.getColumnLinkExcludeLastColumn());
            else
                alias = queryDef.getTable().getName();

            // A repeated field id overwrites the earlier alias.
            this.fieldColumnAliasTableNames.put(field.getId(), alias);
        });
    }

    /**
     * True for detail rows: pivot mode is off and every row-group level has a key. This includes
     * the case of no row groups and no keys, since 0 equals 0.
     */
    private boolean isLoadingNoneGroupData() {
        return !pivotParam.isPivotMode() &&
                pivotParam.getRowGroupCols().size() == groupKeys.size();
    }

    /**
     * Detail rows select every dimension plus the raw value columns, without aggregation. Grouped
     * rows select only the included row-group levels, which the GROUP BY then groups on.
     */
    private void addDimensions() {
        if (this.isLoadingNoneGroupData()) {
            queryDef.getDimensions().forEach(field -> {
                query.addSelection(field.getColumnLink(true).getColumnIDs(), false, null);
                querySelections.add(field.getId());
            });

            pivotParam.getValueCols().stream().forEach(field -> {
                query.addSelection(field.getColumnLink(true).getColumnIDs(), false, null);
                querySelections.add(field.getId());
            });
        } else { // grouping rows
            rowGroupsToInclude.forEach(col -> {
                Field field = queryDef.getField(col);

                query.addSelection(field.getColumnLink(true).getColumnIDs(), false, null);
                querySelections.add(field.getId());
            });
        }
    }

    /**
     * There are three cases. Pivoting with pivot columns builds DECODE measures; grouping without
     * pivoting wraps each value column in its aggregate function; detail rows build no measures.
     */
    private void buildMeasures() {
        if (pivotParam.isPivotMode() && !pivotParam.getPivotCols().isEmpty()) { // a meaningful pivot mode ?
            extractPivotStatements();
        } else if (!isLoadingNoneGroupData()) {
            Stream<MeasureCol> valueCols = pivotParam.getValueCols().stream().map(valueCol ->
                    new MeasureCol(valueCol.getAggFunc().
                            toSQLFunc(valueCol.getSQLFieldName(getAliasTableName(valueCol))),
                            null, valueCol));
            this.measureCols = valueCols.collect(Collectors.toList());
        }
    }

    private String getAliasTableName(Field pivotOrValueColumn) {
        return fieldColumnAliasTableNames.get(pivotOrValueColumn.getId());
    }

    /**
     * Combines the request filter, one equality per expanded group level, the grid's filter model
     * and the user's security filter. All of them are added to the same request as parameters.
     */
    private void addFilter() {
        query.addParam(request.getFilter());

        // Add filter for subtotal
        for (int i = 0; i < groupKeys.size(); i++) {
            String value = this.groupKeys.get(i);
            String rowGroupColumn = this.rowGroups.get(i);
            Field field = queryDef.getField(rowGroupColumn);
            // The equality uses the stored value produced by reviseGroupKeys.
            Expression expr = new Expression(field.getColumnLink(true), "=" + value, null);
            query.addParam(expr);
        }

        // Add filters for pivot
        this.pivotParam.getFilterModel().entrySet().stream().forEach(entry -> {
            String fieldId = entry.getKey();

            Field field = queryDef.getField(fieldId);
            ColumnFilter flt = entry.getValue();

            if (flt instanceof SetColumnFilter) {
                List<String> colValues = ((SetColumnFilter) flt).getValues();
                // More than 1000 set values are rejected with an exception naming the field.
                if (colValues.size() > 1000) throw new NDSRuntimeException("Only support 1000 selections for " + field.getName());

                boolean isString = field.getColumnLink().getLastColumn().getType() == Column.STRING;

                StringBuilder sb = new StringBuilder("IN(");
                // Joins all values except the last with commas, then appends the last one. An
                // empty set therefore gives IN(). Each value goes through toSQLPart.
                for (int i = 0; i < colValues.size() - 1; i++)
                    sb.append(toSQLPart(colValues.get(i), isString)).append(",");

                if (colValues.size() > 0)
                    sb.append(toSQLPart(colValues.get(colValues.size() - 1), isString));
                sb.append(")");

                Expression expr = new Expression(field.getColumnLink(), sb.toString(), "");
                query.addParam(expr);
            }
            // Grid filter type names are mapped to SQL operators through operatorMap. inRange is
            // instead written as from~to using getFilterTo.
            if (flt instanceof NumberColumnFilter) {
                NumberColumnFilter filter = (NumberColumnFilter) flt;
                Integer filterValue = filter.getFilter();
                String filerType = filter.getType(); // like equals, greaterThan ...
                String operator = operatorMap.get(filerType);

                Expression expr = new Expression(field.getColumnLink(),
                        (filerType.equals("inRange") ? filterValue + "~" + filter.getFilterTo() : operator + filterValue),
                        null);
                query.addParam(expr);
            }
        });
        // The security filter for the query's table is added after all other filters.
        Expression securityFilter = userWeb.getSecurityFilter(queryDef.getTableName(), 1);
        query.addParam(securityFilter);
    }

    /**
     * A null value becomes the literal null; any other value is passed through
     * QueryUtils.TO_STRING as a string.
     */
    private String toSQLPart(Object obj, boolean isString) {
        if (obj == null) return "null";
        return QueryUtils.TO_STRING(obj.toString());
    }

    /**
     * Applies the grid sort model, or a default taken from row-group sort settings, to the query.
     * Measures are ordered by their aggregate expression, and the sort direction is recorded on
     * the matching MeasureCol.
     */
    private void addOrderBy() {
        Function<SortModel, String> orderByMapper = model -> model.getColId() + " " + model.getSort();

        boolean isDoingGrouping = rowGroups.size() > groupKeys.size();

        List<SortModel> sortModel = pivotParam.getSortModel();
        // With no sort from the grid, row-group columns that have a sort and are selected are used
        // instead, in row-group order.
        if (sortModel.size() == 0) {
            sortModel = pivotParam.getRowGroupCols().stream()
                    .filter(field -> field.getSort() != null && querySelections.contains(field.getId()))
                    .map(field -> {
                        SortModel smd = new SortModel();
                        smd.setSort(field.getSort().getValue());
                        smd.setColId(field.getId());
                        return smd;
                    })
                    .collect(Collectors.toList());
        }

        // Entries for keys that are not selected are dropped, so only result columns can be sorted
        // on.
        sortModel = sortModel.stream().filter( sm -> querySelections.contains(sm.getColId())).collect(Collectors.toList()) ;

        for (int i = 0; i < sortModel.size(); i++) {
            SortModel model = sortModel.get(i);
            boolean isDescending = "desc".equalsIgnoreCase(model.getSort());

            Field field = queryDef.getField(model.getColId());

            // A plain column is sorted on directly when loading detail rows, or when it is one of
            // the row-group levels while grouping.
            if (field != null && (!isDoingGrouping || rowGroups.contains(model.getColId()))) {
                query.addOrderBy(field.getColumnLink(true).getColumnIDs(), !isDescending);
            } else { // for pivot key, the value has to be model.getColId()
                // When grouping without pivoting, a measure column's key is its value field id, so
                // the MeasureCol is found by that id.
                if (field != null && field.getType() == FieldTypeEnum.MEASURE) {
                    MeasureCol mc = measureCols.stream().filter(measureCol -> measureCol.valueField.getId().equals(field.getId())).findAny().orElse(null);
                    if (mc != null) {
                        mc.sort = isDescending ? SortEnum.Descending : SortEnum.Ascending;
                        query.addOrderBy(mc.sqlFunc, !isDescending);
                    }
                }else if( field == null){
                    // A key with no field is a pivot measure key: m3 selects measureCols entry 2.
                    MeasureCol mc = IntStream.range(0, measureCols.size()).filter(j -> ("m" + (j + 1)).equals(model.getColId())).mapToObj(measureCols::get).findAny().orElse(null);
                    if (mc != null) {
                        mc.sort = isDescending ? SortEnum.Descending : SortEnum.Ascending;
                        query.addOrderBy(mc.sqlFunc, !isDescending);
                    }
                }
            }
        }
    }

    /**
     * Paging applies only when endRow is zero or more. endRow is inclusive, so startRow 100 and
     * endRow 199 give a range of 100 rows starting at 100.
     */
    private void setLimit() {
        if (pivotParam.getEndRow() > -1) // only do paging for positive endRow.
            query.setRange(pivotParam.getStartRow(), pivotParam.getEndRow() - pivotParam.getStartRow() + 1);
    }

    // If no pivotValues exist, the following col map is empty
    private void extractPivotStatements() {
        // For each pivot column, builds an ordered set of pairs: the qualified SQL field name and
        // one of its values.
        List<Set<Pair<String, String>>> pivotPairs = (pivotValues.size() == 0)? new ArrayList<>() :
                pivotValues.entrySet().stream()
                        .map(e -> e.getValue().stream()
                                .map(pivotValue -> Pair.of(queryDef.getField(e.getKey()).
                                        getSQLFieldName(fieldColumnAliasTableNames.get(e.getKey())), pivotValue))
                                .collect(Collectors.toCollection(LinkedHashSet::new)))
                        .collect(Collectors.toList());

        // result may be empty
        this.measureCols = pivotPairs.size() == 0? new ArrayList<>() : Sets.cartesianProduct(pivotPairs).stream()
                .flatMap(pairs -> {
                            // Only the right side of each pair, the value, is joined; in this form
                            // the key is not used further below.
                            String pivotColStr = pairs.stream().map(Pair::getRight)
                                    .collect(Collectors.joining("_"));

                            // Nests one Oracle-style DECODE per pivot column. A DECODE with no
                            // default yields NULL for rows that don't match, so the aggregate only
                            // sees rows with this combination of values.
                            String decodeStr = pairs.stream().map(pair -> "DECODE(" + pair.getLeft() + ", " + QueryUtils.TO_STRING(pair.getRight()))
                                    .collect(Collectors.joining(", "));

                            // Adds one closing bracket per DECODE plus one for the outer
                            // aggregate. Example with two pivot columns: SUM(DECODE(a.x, 'v1',
                            // DECODE(a.y, 'v2', t.amt))).
                            String closingBrackets = IntStream.range(0, pairs.size() + 1).mapToObj(i -> ")")
                                    .collect(Collectors.joining(""));

                            // Each value combination gives one measure per value column, in that
                            // order. getSecondaryColumns must produce the same order so that
                            // m-keys match their headers. If any pivot column has no values, the
                            // cartesian product is empty and no measures are built.
                            return this.pivotParam.getValueCols().stream()
                                    .map(valueCol -> {
                                                //Outer aggregate function like sum / count ...
                                                String sqlFunc = valueCol.getAggFunc().getValue()
                                                        + "(" + decodeStr
                                                        + ", " + valueCol.getSQLFieldName(getAliasTableName(valueCol))
                                                        + closingBrackets;

                                                // The group keys are the combination's values with
                                                // the value field id appended last, which is the
                                                // layout the MeasureCol constructor expects.
                                                List<String> groupKeys = pairs.stream().map(Pair::getRight).collect(Collectors.toList());
                                                groupKeys.add(valueCol.getId()); // add value column id at the tail of groupKeys
                                                return new MeasureCol(sqlFunc, groupKeys, valueCol);
                                            }
                                    );

                        }
                )
                .collect(Collectors.toList());
    }

    // Include all row groups, or only those up to the next level below the current group keys
    private List<String> getRowGroupsToInclude() {
        if (pivotParam.isFullRowGroups())
            return this.rowGroups;

        // Example: three row groups and one key give the first two levels, meaning the expanded
        // level and the level below it.
        return this.rowGroups.stream().limit(groupKeys.size() + 1).collect(Collectors.toList());
    }

    private List<String> getRowGroups() {
        return pivotParam.getRowGroupCols().stream().map(Field::getId).collect(Collectors.toList());
    }

    /**
     * Maps grid number-filter type names to SQL comparison operators; inRange has no entry because
     * addFilter handles it separately.
     */
    private Map<String, String> operatorMap = new HashMap<String, String>() {{
        put("equals", "=");
        put("notEqual", "<>");
        put("lessThan", "<");
        put("lessThanOrEqual", "<=");
        put("greaterThan", ">");
        put("greaterThanOrEqual", ">=");
    }};

    /**
     * Get the values of pivot columns.
     */
    private Map<String, List<String>> getPivotValues(List<Dimension> pivotCols) {
        // A LinkedHashMap keeps the pivot columns in order. Where a column id repeats, the first
        // list is kept.
        if (pivotCols.size() == 0) return new LinkedHashMap<>();

        return pivotCols.stream().map(Field::getId)
                .collect(Collectors.toMap(pivotCol -> pivotCol, this::getPivotValues, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Queries the distinct values of one pivot column. The query is limited only by the request
     * filter, the master object reference and the security filter, so grid filters and group keys
     * don't change the set of pivot columns.
     */
    private List<String> getPivotValues(String dimensionColumn) {
        QueryDef queryDef = request.getQueryDef();
        String fieldId = dimensionColumn;
        Dimension field = (Dimension) queryDef.getField(fieldId);
        String sortByFieldId = field.getSortByFieldId();
        Field sortByField = null;
        if( Validator.isNotNull(sortByFieldId)){
            sortByField = queryDef.getField(sortByFieldId);
        }
        QueryRequestImpl query = engine.createRequest(userWeb.getSession());

        ArrayList params = new ArrayList();
        query.setMainTable(queryDef.getTable().getId());

        ColumnLink fieldColumnLink = field.getColumnLink(true);
        int[] columnIDs = fieldColumnLink.getColumnIDs();
        query.addSelection(columnIDs, false, null);

        Expression expr = request.getFilter();
        Object objectId = request.getObjectId() ;
        // With a master object, rows must reference it through the reference column, and the
        // object id is bound as the only parameter.
        if (objectId != null) {
            Column itemRefColumn = manager.getRefColumn(request.getMasterTable(), queryDef.getTable());
            Expression expr2 = new Expression(new ColumnLink(new int[]{itemRefColumn.getId()}), "=?");
            expr = expr2.combine(expr, Expression.SQL_AND);

            params.add(request.getObjectId());
        }

        // Apply security filters
        Expression exprSec = SecurityUtils.getSecurityFilter(queryDef.getTable().getName(), 1, userWeb.getUserId(), userWeb.getSession());
        expr = exprSec.combine(expr, Expression.SQL_AND);
        query.addParam(expr);

        List<String> ret = new ArrayList<>();
        String sql = null;
        // Values are sorted ascending unless the dimension defines a sort.
        boolean asc = field.getSort() == null? true:field.getSort().isAscending();
        // When another field is named for sorting, it is treated as a measure. Values are grouped
        // and ordered by that aggregate; for example, regions come out ordered by their sum of
        // amounts.
        if (sortByField != null && !sortByField.getId().equals(fieldId)) {
            Measure measureCol = (Measure) sortByField;
            ColumnLink columnLink = measureCol.getColumnLink();
            // This path uses an alias only for links longer than two columns.
            String aliasTable = (columnLink.length() > 2)
                    ? query.addAliasTable(measureCol.getColumnLink().getColumnLinkExcludeLastColumn())
                    : queryDef.getTable().getName();

            ArrayList<String> func = new ArrayList<>();
            func.add(measureCol.getAggFunc().getValue() + "(" + measureCol.getSQLFieldName(aliasTable) + ")");

            sql = query.toGroupBySQL(func);
            JSONArray rows = engine.doQueryJSONArray(sql, params.toArray(), conn);
            List<SortObject> objects = new ArrayList<>();
            rows.forEach(r -> {
                JSONArray row = (JSONArray) r;
                SortObject sortObject = new SortObject();
                // Column 0 is the pivot value and column 1 is the aggregate; a missing value
                // becomes an empty string and a missing aggregate becomes 0.
                sortObject.data = row.optString(0, "");
                sortObject.sortValue = row.optDouble(1, 0);
                objects.add(sortObject);
            });
            ret = sortList(objects, asc);
        } else {
            // The distinct values are gathered into a set of strings, so their order comes only
            // from the sorting below.
            query.isDistinct(true);
            sql = query.toSQL();
            List list = engine.doQueryList(sql, params.toArray(), conn);
            Set<String> values = (Set<String>) list.stream().map(v -> String.valueOf(v)).collect(Collectors.toSet());

            List<SortObject> objects = new ArrayList<>();

            //Sort by Description if the value is limited
            if( field.getColumnLink().getLastColumn().isValueLimited() ){
                // Value-limited columns follow the position of each value in the column's list of
                // values for the locale. Result values that are not in that list are left out.
                PairTable pt = field.getColumnLink().getLastColumn().getValues(userWeb.getLocale());
                for(int i = 0; i < pt.size(); i++){
                    Object key = pt.getKey(i);
                    if( values.contains(key) ) {
                        SortObject sortObject = new SortObject();
                        sortObject.data = (String) key;
                        sortObject.sortValue = i;
                        objects.add(sortObject);
                    }
                }
                ret = sortList(objects, asc);
            }  else if (asc) {
                // Other columns use plain string order, so 10 sorts before 9.
                ret = values.stream().sorted().collect(Collectors.toList());
            } else {
                ret = values.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
        }
        return ret;
    }

    /**
     * Uses a stable sort on sortValue, reversed when descending; equal keys keep their input
     * order.
     */
    private List<String> sortList(List<SortObject> list, boolean ascending) {
        Comparator<SortObject> comparing = ascending ? Comparator.comparing(SortObject::getSortValue) :
                Comparator.comparing(SortObject::getSortValue).reversed();
        return list.stream().sorted(comparing).map(SortObject::getData).collect(Collectors.toList());
    }

    /**
     * Create a result DataResult response with DataResult.columns property.
     */
    private DataResult createResponse() {
        // Must run after prepareSQLWithParams, because it builds one ResultColumn per entry of
        // querySelections, in the same order.
        DataResult ret = new DataResult();
        ret.setQueryDef(queryDef);
        ret.setLocale(userWeb.getLocale());
        ret.setPivotParam(this.pivotParam);

        List<String> selections = querySelections;
        PivotParam pivotParam = this.request.getPivotParam();
        List<ResultColumn> columns;
        if (pivotParam.isPivotMode() && pivotParam.getPivotCols().size() > 0) {
            List<Measure> valueColumns = pivotParam.getValueCols();
            // Entry i of the secondary columns belongs to key m(i+1), the same numbering
            // prepareSQLWithParams gives the measures.
            List<List<String>> secondaryColumns = getSecondaryColumns(pivotValues, valueColumns);
            HashMap<String, List<String>> mKeys = new HashMap<>();
            IntStream.range(0, secondaryColumns.size()).forEach(i -> {
                String key = "m" + (i + 1);
                List<String> values = secondaryColumns.get(i);
                mKeys.put(key, values);
            });
            columns = selections.stream().map(selection -> {
                        Field field = queryDef.getField(selection);
                        ResultColumn column;
                        if (field != null && field instanceof Dimension) {
                            // Dimension columns are passed the pivot column count, which matches
                            // the number of header levels of the pivot measures.
                            column = new ResultColumn((Dimension) field, pivotParam.getPivotCols().size());
                        } else {
                            List<String> values = mKeys.get(selection);
                            // A measure key with no header values means the m-numbering and the
                            // secondary columns went out of step; this is logged with the query
                            // definition and raised as an exception.
                            if (values == null || values.size() == 0) {
                                log.error("Internal Error: should have at least one element for selection: {} for qdf: {}", selection, JsonUtil.writeValueAsString(queryDef));
                                throw new NDSRuntimeException("Internal Error: should have at least one element for selection:" + selection);
                            }
                            // The last header value is the value field id, so it identifies the
                            // measure.
                            String measureId = values.get(values.size() - 1);
                            Measure measure = (Measure) queryDef.getField(measureId);
                            column = new ResultColumn(selection, measure, values);
                        }
                        return column;
                    }
            ).collect(Collectors.toList());
        } else {
            // Outside pivot mode, every selection is a field id.
            columns = selections.stream().map(selection -> new ResultColumn(queryDef.getField(selection)))
                    .collect(Collectors.toList());
        }

        ret.setColumns(columns);
        return ret;
    }

    /**
     * Produces one header list per pivot measure: the pivot values, described for value-limited
     * columns, followed by the value field id. Example: region values N and S with value columns
     * amt and qty give [N, amt], [N, qty], [S, amt], [S, qty] for m1 to m4.
     */
    private List<List<String>> getSecondaryColumns(Map<String, List<String>> pivotValuesRaw, List<Measure> valueColumns) {
        TableManager manager = TableManager.getInstance();
        Locale locale = userWeb.getLocale();

        final Map<String, List<String>> pivotValues = new LinkedHashMap<>();
        pivotValuesRaw.forEach((fieldId, list) -> {
            // Descriptions replace raw values position by position, so the value order stays the
            // same as in extractPivotStatements.
            Column column = queryDef.getField(fieldId).getColumnLink().getLastColumn();
            if (column.isValueLimited()) {
                List<String> descList = list.stream().map(value ->
                        manager.getColumnValueDescription(column.getId(), value, locale)).collect(Collectors.toList());
                pivotValues.put(fieldId, descList);
            } else
                pivotValues.put(fieldId, list);
        });


        List<Set<Pair<String, String>>> pivotPairs = pivotValues.entrySet().stream()
                .map(e -> e.getValue().stream()
                        .map(pivotValue -> Pair.of(e.getKey(), pivotValue))
                        .collect(Collectors.toCollection(LinkedHashSet::new)))
                .collect(Collectors.toList());

        // Iterates the same cartesian product as extractPivotStatements, with the last pivot
        // column varying fastest and each value column appended in turn.
        return Sets.cartesianProduct(pivotPairs).stream().flatMap(pairs -> {
            PivotColValue pcv = new PivotColValue(pairs.stream().map(Pair::getRight).collect(Collectors.toList()));
            return valueColumns.stream().map(valueCol -> {
                return pcv.cloneAndAdd(valueCol.getId());
            });
        }).map(pivotColValue -> pivotColValue.colValues).collect(Collectors.toList());
    }

}
