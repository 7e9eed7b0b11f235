/*
 * Saves the values a user typed into a size grid (one row key, one size column and one size-group
 * set per cell) for the current master record, inside a single rollback-able unit. prepare must
 * run first: it loads the server config, the item table, the locale and the column that links item
 * rows to the master record. execute turns the posted cells into Cell objects, writes each one
 * either through a generated MERGE on the item table or through a configured SQL template, and
 * collects every cell into either errCells or updateCells. finish then undoes all writes if any
 * cell failed; otherwise it runs the configured after-save actions, commits, and returns the saved
 * cells so the client can mark them.
 */
package cn.lannolin.leap.size.cmd;

import cn.hutool.core.util.ArrayUtil;
import cn.lannolin.leap.size.SizeManager;
import cn.lannolin.leap.size.dto.MSize;
import cn.lannolin.leap.size.dto.MSizeGroup;
import cn.lannolin.leap.size.dto.ProductSize;
import cn.lannolin.leap.size.dto.SaveDoneActions;
import cn.lannolin.leap.size.dto.ServerConfig;
import cn.lannolin.leap.size.dto.SizeGroupSet;
import cn.lannolin.leap.size.util.SizeMatrixUtils;

import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.core.monitor.ObjectActionEvent;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.sqlbuilder.BoundSql;
import com.cyrelix.nea.core.sqlbuilder.SqlContext;
import com.cyrelix.nea.core.sqlbuilder.SqlSourceBuilder;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 保存尺码维度信息cmd
 *
 */
public class SaveGrid extends BaseCmdHandler  {

    /**
     * Target of the generated MERGE, resolved from the item table name in the server config.
     */
    protected Table itemTable;
    protected ServerConfig svrConfig;
    protected Locale locale;
    /**
     * Column of the item table that holds the master record id; it is both a match key and an
     * inserted value in the MERGE.
     */
    protected Column itemRefColumn;
    /**
     * Cache from row key to product id, filled by getPdtIdByRowKey and reset by every prepare
     * call.
     */
    protected HashMap<String ,Integer> rowKeyPdtIds ;
    /**
     * Cells whose write threw; a non-empty list makes finish roll everything back.
     */
    ArrayList<Cell> errCells = new ArrayList<>();
    /**
     * Cells written without error, echoed back to the client after commit.
     */
    ArrayList<Cell> updateCells = new ArrayList<>();
    /**
     * Taken in execute after auto-commit is turned off, so finish can undo every cell write of
     * this call at once.
     */
    Savepoint savepoint ;
    protected boolean isUIValueMultipled100 = false ;

    /**
     * All cells passed in must share one size-group set, because the set name is part of the SQL
     * text and only the first cell's set name and row-key columns are used to build it. With
     * row-key columns A and B and set S the statement selects ?REF, ?A, ?B, ?asi, ?S from dual and
     * matches on REF, A, B and ASI. A match updates S; otherwise a new row is inserted with an id
     * from get_sequences. Parameters are bound in that same order: objectId, row-key values in key
     * order, the ASI id, then the value.
     */
    private void executeOnItemTable(JSONObject jo ,ArrayList<Cell> cells) throws Exception {
        Cell cell = cells.get(0) ;
        StringBuilder sql = new StringBuilder("merge into ").append(itemTable.getRealTableName()).append(" i using (select ? ").append(itemRefColumn.getName()).append(",");
        cell.columnValuesByRowKey.keySet().forEach(colName ->{
            sql.append("? ").append(colName).append(",");
        });
        sql.append("? asi, ? ").append(cell.sgsetName).append(" from dual) c on (i.").append(itemRefColumn.getName()).append("=c.").append(itemRefColumn.getName());
        cell.columnValuesByRowKey.keySet().forEach(colName ->{
            sql.append(" and i.").append(colName).append("=c.").append(colName);
        });
        sql.append(" and  i.M_ATTRIBUTESETINSTANCE_ID=c.asi) WHEN MATCHED THEN update set i.").append(cell.sgsetName).append("=c.").append(cell.sgsetName).append(" WHEN NOT MATCHED THEN insert (id");
        cell.columnValuesByRowKey.keySet().forEach(colName ->{
            sql.append(",").append(colName);
        });
        sql.append(",M_ATTRIBUTESETINSTANCE_ID,").append(cell.sgsetName).append(",").append(itemRefColumn.getName()).append(") values (get_sequences('").append(itemTable.getName()).append("')");

        cell.columnValuesByRowKey.keySet().forEach(colName ->{
            sql.append(",c.").append(colName);
        });
        sql.append(",c.asi,c.").append(cell.sgsetName).append(",c.").append(itemRefColumn.getName());
        sql.append(")");
        String sqlStr = sql.toString();
        logger.debug(sqlStr);
        try(PreparedStatement pstmt = conn.prepareStatement(sqlStr)){
            for(int idx = 0; idx < cells.size(); idx++){
                ArrayList<String> vals = new ArrayList<>();
                try{
                    // One statement is reused for every cell; only its parameters change per
                    // iteration.
                    cell = cells.get(idx);
                    int i = 1 ;
                    pstmt.setInt(i++,objectId);
                    vals.add(String.valueOf(objectId));
                    for(String key : cell.columnValuesByRowKey.keySet()){
                        pstmt.setObject(i++,cell.columnValuesByRowKey.get(key));
                        vals.add(String.valueOf(cell.columnValuesByRowKey.get(key)));
                    }
                    // The size is picked by the cell's column index within its product's size
                    // group; an index past the group's sizes throws here and the cell is recorded
                    // as an error.
                    int sizeId = ((MSize) cell.group.getSizes().get(cell.sizeIndex)).getId() ;
                    pstmt.setInt(i++, cell.pdtSize.getASIId(sizeId));
                    vals.add(String.valueOf(cell.pdtSize.getASIId(sizeId)));
                    // The value is bound as a double. With a percentage-format set, a UI value
                    // of 35 is stored as 0.35.
                    pstmt.setDouble(i++, cell.value);
                    vals.add(String.valueOf(cell.value));
                    // The negative check runs after binding but before executeUpdate, so a
                    // negative value is never written and is reported as a cell error.
                    if(cell.value < 0 ){
                        throw new NDSRuntimeException("error as negative:"+cell.value);
                    }
                    pstmt.executeUpdate();
                    updateCells.add(cell);
                }catch(Exception ex){
                    logger.error("error for params: {}, sgsetIdx={},sizeIdx={}",String.join(",",vals),cell.setIndex,cell.sizeIndex,ex);
                    cell.errMsg = ex.getLocalizedMessage();
                    errCells.add(cell);
                }
            }
        }
    }

    /**
     * The SQL text comes from the configured save-cell SQL setting, resolved through AdSqlUtils
     * and parsed once; each cell's values are placed as session attributes, and the parameters are
     * then read from the bound SQL. The template can use pdtid, sgsetName, sizeIndex, groupId, asi
     * and value, plus each row-key column name.
     */
    private void saveBySQL(JSONObject jo ,ArrayList<Cell> cells) throws Exception {
        final String sqlTemplate = AdSqlUtils.getValue(svrConfig.getSaveCellSQL() ,conn);
        SqlContext context = new SqlContext();
        QuerySession querySession = userWeb.getSession();
        context.setQuerySession(querySession);
        SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(context);
        BoundSql boundSql = sqlSourceBuilder.parse(sqlTemplate).getBoundSql();
        String sqlStr = boundSql.getSql();
        logger.debug(sqlStr);
        Cell cell = null ;
        try(PreparedStatement pstmt = conn.prepareStatement(sqlStr)){
            for(int idx = 0; idx < cells.size(); idx++){
                Object[] parameterValues = null;
                try{
                    cell = cells.get(idx);
                    //pdtid, sgsetName,sizeIndex ,groupId,asi,value + rowkeysection
                    if(cell.value < 0 ){
                        throw new NDSRuntimeException("error as negative:"+cell.value);
                    }
                    // The session attributes for this cell are set before the parameter values are
                    // taken, so each execution uses the current cell's values.
                    cell.toContextValues().forEach((k,v)->{
                        querySession.setAttribute(k,v);
                    });
                    parameterValues = boundSql.getParameterValues();
                    QueryUtils.prepareStatementWithParams(pstmt, parameterValues ,conn);
                    logger.debug("with params:{}", ArrayUtil.join(parameterValues,","));
                    pstmt.executeUpdate();
                    updateCells.add(cell);
                }catch(Exception ex){
                    logger.error("error for params: {}, sgsetIdx={},sizeIdx={}",ArrayUtil.join(parameterValues,","),cell.setIndex,cell.sizeIndex,ex);
                    cell.errMsg = ex.getLocalizedMessage();
                    errCells.add(cell);
                }
            }
        }
    }
    @Override
    public CmdResult execute(JSONObject jo) throws Exception {
        CmdResult cmdResult ;
        ArrayList<Cell> cells = prepareCells(jo);
        if(cells.size() == 0){
            return CmdResult.SUCCESS;
        }
        // Auto-commit is switched off before the savepoint is set, so every cell write and
        // after-save action stays in one transaction that finish either commits or rolls back.
        conn.setAutoCommit(false);
        savepoint = conn.setSavepoint();
        final String saveSQL = svrConfig.getSaveCellSQL();
        // Without a configured save SQL, cells are grouped by set name in first-seen order and
        // each group gets its own MERGE. Cells posted for sets S1, S2, S1 give two batches: S1
        // with two cells, then S2 with one.
        if(Validator.isNull(saveSQL)){
            LinkedHashMap<String, ArrayList<Cell>> cellsBySet = new LinkedHashMap<>();
            cells.forEach(c -> cellsBySet.computeIfAbsent(c.sgsetName, k -> new ArrayList<>()).add(c));
            for(ArrayList<Cell> setCells : cellsBySet.values()){
                executeOnItemTable(jo ,setCells);
            }
        }else{
            saveBySQL(jo ,cells);
        }
        cmdResult = finish() ;
        return cmdResult;
    }

    /**
     * Both outcomes return code 0; they differ in the message key and the payload. With errors,
     * every cell write is undone and the payload lists the failed cells. Without errors, the
     * after-save actions run before commit, so their failure also rolls the cell writes back.
     */
    private CmdResult finish() throws SQLException {
        CmdResult ret = null;
        if(errCells.size() >0 ){
            conn.rollback(savepoint);
            JSONArray ja = new JSONArray();
            errCells.forEach(c->{
                ja.put(c.toErrorResult());
            });
            JSONObject errObj = new JSONObject();
            errObj.put("errCells",ja);
            ret = new CmdResult(0,MessagesHolder.getInstance().getMessage(locale,"contains-error"),errObj);
        }else{
            try{
                //如果有存储过程，需要执行存储过程
                //按配置执行AM、清除尺码比例缓存
                final SaveDoneActions saveDoneActions = svrConfig.getSaveDoneActions();
                // With no after-save actions configured, only the master AM trigger and event run;
                // the stored procedure and the size-ratio cache clear happen only when configured.
                if(saveDoneActions == null){
                    handleMasterTableAM();
                }else{
                    final String storedProedure = saveDoneActions.getStoredProedure();
                    if(Validator.isNotNull(storedProedure)){
                        execProc(storedProedure);
                    }
                    if(saveDoneActions.isMasterAM()){
                        handleMasterTableAM();
                    }
                    if(saveDoneActions.isClearSizeRatio()){
                        clearSizeRatio();
                    }
                }
                // Commit comes after all after-save actions, so their changes and the cell writes
                // are saved together.
                conn.commit();
                JSONArray ja = new JSONArray();
                updateCells.forEach(c->{
                    ja.put(c.toSucessResult());
                });
                JSONObject retObj = new JSONObject();
                retObj.put("updateCells",ja);
                ret = new CmdResult(0,MessagesHolder.getInstance().getMessage(locale,"complete") ,retObj);
            }catch(Exception ex){
                // The error message appends the exception text to the localized internal-error
                // message and carries no cell data.
                conn.rollback(savepoint);
                ret = new CmdResult(0,MessagesHolder.getInstance().getMessage(locale,"system_internal_error")+":"+ex.getMessage(),null);
            }

        }
        return ret ;
    }

    /**
     * The stored procedure receives the master record id as its only parameter.
     */
    public void execProc(String spName) throws Exception {
        List<Object> params = new ArrayList<>();
        params.add(objectId);
        engine.executeStoredProcedure(spName ,params ,conn);
    }

    private void clearSizeRatio() throws Exception{
        SizeManager.getInstance().clearSizeRaioCache();
    }

    /**
     * Runs the AM trigger on the master record, then dispatches an AM object action event. The
     * event context holds this handler, the connection, the call event, the state machine and the
     * HTTP request, so listeners run on the same uncommitted connection.
     */
    private void handleMasterTableAM() throws Exception{
        helper.doTrigger("AM",masterTable,objectId, conn ,usr);

        JSONObject cxt = new JSONObject();
        cxt.put("source", this);
        cxt.put("connection", conn);
        cxt.put("callevent", event);
        cxt.put("statemachine", helper.getStateMachine());
        cxt.put("javax.servlet.http.HttpServletRequest", event.getContext().getHttpServletRequest());
        ObjectActionEvent oae = new ObjectActionEvent(masterTable.getId(), objectId, usr.getClientId(), ObjectActionEvent.ActionType.AM, usr, cxt);
        MonitorManager.getInstance().dispatchEvent(oae);
    }

    @Override
    public void prepare(JSONObject object) throws Exception {
        // Only the "filters" object is passed on to the base preparation and to the config loader,
        // while the cells are read later from the object given to execute.
        JSONObject jo = object.getJSONObject("filters");
        super.prepare(jo);
        svrConfig = loadServerConfig(jo);
        itemTable = manager.findTable(svrConfig.getItemTable());
        locale = userWeb.getLocale();
        itemRefColumn = SizeMatrixUtils.getRefColumn(masterTable ,itemTable);
        rowKeyPdtIds = new HashMap<>();
    }

    /**
     * Row keys join their parts with "_", in the same order as the configured row-key columns; the
     * part whose column references m_product is the product id. With columns [M_PRODUCT_ID,
     * C_STORE_ID], the key "101_7" gives 101 and is cached. When no column references m_product,
     * the method throws. A non-numeric part gives -1 through the default of Tools.getInt.
     */
    protected int getPdtIdByRowKey(String rowKey){
        Integer pdtId = rowKeyPdtIds.get(rowKey);
        if(pdtId != null){
            return pdtId;
        }
        String[] rks = rowKey.split("_");
        ArrayList<String> rowKeyColumns =svrConfig.getRowKeyColumns() ;
        int pdtTableId = manager.getTable("m_product").getId();
        // If several row-key columns reference m_product, the last one wins because each match
        // overwrites pdtId and the cache entry.
        for(int i = 0 ; i < rowKeyColumns.size(); i ++){
            Column col = manager.getColumn(itemTable.getName() ,rowKeyColumns.get(i));
            if(col.getReferenceTable() != null && col.getReferenceTable().getId() == pdtTableId){
                pdtId = Tools.getInt(rks[i] ,-1);
                rowKeyPdtIds.put(rowKey ,pdtId);
            }
        }
        if(pdtId == null){
           throw new NDSRuntimeException("Not find m_product.id as rowkey element");
        }
        return pdtId;
    }

    /**
     * One posted grid cell: value is what is stored, and uiValue is what the user entered and is
     * echoed back. rowKey, sizeIndex and setIndex are the client's coordinates.
     */
    private class Cell{
        int pdtId ;
        String sgsetName ;
        int sizeIndex ;
        double value ;
        double uiValue ;
        ProductSize pdtSize ;
        MSizeGroup group;
        LinkedHashMap<String, Object> columnValuesByRowKey ;
        String rowKey ;
        int setIndex ;
        String errMsg ;
        public Cell(String rowKey ,int colIndex ,int setIndex){
            this.rowKey = rowKey;
            this.sizeIndex =colIndex;
            this.setIndex = setIndex;
        }

        /**
         * Builds the named values a configured save SQL can read for this cell.
         */
        public Map<String,Object> toContextValues(){
            Map<String,Object> vs = new HashMap<>();
            //pdtid, sgsetName,sizeIndex ,groupId,asi,value + rowkeysection
            vs.put("pdtid",pdtId);
            vs.put("sgsetName" ,sgsetName);
            vs.put("sizeIndex", sizeIndex);
            vs.put("groupId",group.getId());
            // A failed ASI lookup, such as a size index outside the group or a product without
            // sizes, gives asi -1 instead of failing the cell here.
            try{
                int sizeId = group.getSizes().get(sizeIndex).getId();
                int asi = pdtSize.getASIId(sizeId);
                vs.put("asi",asi);
            }catch(Throwable tx){
                vs.put("asi" ,-1);
            }
            vs.put("value" ,value);
            // Row-key column values are added last, so a row-key column named like one of the
            // fixed keys replaces that key's value.
            vs.putAll(columnValuesByRowKey);
            return vs;
        }
        /**
         * Echoes the client coordinates r, c and s with the entered value, so the client can mark
         * the exact cell; "error" is set only when a message exists.
         */
        public JSONObject toErrorResult(){
            JSONObject res = new JSONObject();
            res.put("r",rowKey)
                    .put("c",sizeIndex)
                    .put("s",setIndex)
                    .put("errMsg",errMsg)
                    .put("v",uiValue);
            if(Validator.isNotNull(errMsg)){
                res.put("error" ,true);
            }
            return res;
        }
        public JSONObject toSucessResult(){
            JSONObject res = new JSONObject();
            res.put("r",rowKey)
                    .put("c",sizeIndex)
                    .put("s",setIndex)
                    .put("v",uiValue);
            return res;
        }
    }
    /**
     * Builds Cell objects in two passes. The first pass reads each posted cell and resolves its
     * product. The second loads product sizes and size groups once for all distinct ids, instead
     * of once per cell.
     */
    private ArrayList<Cell> prepareCells(JSONObject jo) throws Exception {
        ArrayList<Cell> cellObjs = new ArrayList<>();
        ArrayList<SizeGroupSet> sgset = svrConfig.getSgset();
        JSONArray cells = jo.optJSONArray("cells");
        if(cells == null || cells.isEmpty()){
            return cellObjs;
        }
        //声明集合，不需要每次都去循环
        HashSet<Integer> pdtIds = new HashSet<>();
        for(int i = 0; i < cells.length() ;i++) {
            JSONObject cell = cells.getJSONObject(i);
            String rowKey = cell.getString("r");
            int colIndex = cell.getInt("c");
            //设置索引
            int setIndx = cell.getInt("s");
            //忽略未设置尺码的 空值
            if(!cell.isNull("v2")){
                double val = cell.optDouble("v2",0);
                int pdtId = getPdtIdByRowKey(rowKey);
                Cell cellObj = new Cell(rowKey ,colIndex ,setIndx);
                cellObj.pdtId = pdtId ;
                // The set index "s" selects a size-group set from the configured list by position,
                // and that set's name becomes the target column.
                cellObj.sgsetName = sgset.get(setIndx).getName();
                cellObj.sizeIndex = colIndex;
                cellObj.uiValue = val ;
                // Sets in percentage format store the entered number divided by 100, so an entry
                // of 12.5 is stored as 0.125 while 12.5 is still echoed back.
                if(sgset.get(setIndx).isHundredPercentageFmt()){
                    cellObj.value = val / 100 ;
                }else{
                    cellObj.value = val ;
                }
                cellObj.columnValuesByRowKey = getColumnValuesByRowKey(rowKey, svrConfig.getRowKeyColumns(),itemTable);
                cellObjs.add(cellObj);
                pdtIds.add(pdtId);
            }
        }
        // Product sizes are loaded in one call for the distinct product ids; each cell's size
        // group id then comes from its product's sizes.
        Map<Integer, ProductSize> pdtSizeMap = SizeManager.getInstance().loadProductSizes(pdtIds, conn);
        HashSet<Integer> sizeGroupIds = new HashSet<>();
        cellObjs.forEach(cell ->{
            cell.pdtSize = pdtSizeMap.get(cell.pdtId);
            sizeGroupIds.add(cell.pdtSize.getSizeGroupId()) ;
        });
        HashMap<Integer,MSizeGroup> groups = new HashMap<>();
        // Each distinct size group is loaded once and indexed by id, and the next loop attaches it
        // to every cell that uses that group.
        SizeManager.getInstance().loadServerSizeGroups(new ArrayList<>(sizeGroupIds)).forEach(group ->{
            groups.put(group.getId() ,group);
        });

        cellObjs.forEach(cell ->{
            cell.group = groups.get(cell.pdtSize.getSizeGroupId());
        });
        return cellObjs;
    }
}
