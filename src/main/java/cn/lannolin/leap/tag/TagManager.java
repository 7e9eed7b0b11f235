/*
 * Turns named tags into query filter expressions and keeps each tag's matching rows, history
 * snapshots and per-user usage. A tag's definition is built from its ad_tag row and its
 * ad_tag_filter rows, then cached in Redis as JSON under both an id key and a name key for one
 * day; each cache hit extends that day. getTagExpression turns a comma-separated list of names
 * into an AND of tag filters and counts each use. createTagItems stores a tag's current matching
 * ids in ad_tag_item and can also record a snapshot and append to each item's tag history. Tags
 * with a trigger type filter on those stored ad_tag_item rows instead of on their own expression,
 * so createTagItems must run before such a tag can match anything.
 */
package cn.lannolin.leap.tag;

import cn.lannolin.leap.tag.dto.ItemTagLog;
import cn.lannolin.leap.tag.dto.Tag;
import cn.lannolin.leap.tag.dto.TagLog;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.nea.core.db.oracle.QDate;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.JSONObjResultHandler;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Filter;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.Partition;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StopWatch;

public class TagManager {
    private static final Logger log = LoggerFactory.getLogger(TagManager.class);
    /**
     * One day. Both cache keys of a tag get this lifetime when written, and it is reset on every
     * cache hit in getTag(int).
     */
    private static final int TAG_CACHE_TIMETOUT_SECONDS = 86400;

    /**
     * Upserts one counter row per (tag, referenced column) pair. The first use inserts cnt=1, and
     * later uses add 1 and touch modifieddate. The two binds are the tag id and the primary-key
     * column id of the tag's table.
     */
    private static final String INCREAMENT_USAGE_SQL = "merge into ad_tag_usage tu using (select ? ad_tag_id, ? ref_column_id from dual) v " +
            "on (v.ad_tag_id=tu.ad_tag_id and v.ref_column_id=tu.ref_column_id)" +
            "when matched then update set tu.cnt=tu.cnt+1, modifieddate=sysdate " +
            "when not matched then insert (id, ad_tag_id, ref_column_id, cnt, creationdate, modifieddate) " +
            "values(get_sequences('ad_tag_usage'), v.ad_tag_id, v.ref_column_id, 1, sysdate,sysdate)";
    private static TagManager instance = null;

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static TagManager getInstance(){
        if(instance == null)
            instance = new TagManager();
        return instance;
    }

    private TagManager(){
    }

    /**
     * Builds the AND of the filters of all named tags. For example, "vip,new" gives filter(vip)
     * AND filter(new) with the description "vip,new". Names are not trimmed, so "vip, new" looks
     * up " new". Any unknown name aborts the whole call with a QueryException. Usage is counted
     * once per listed name, duplicates included, before the expression is returned.
     */
    public Expression getTagExpression(String tagNames){

        List<String> tags = Arrays.asList(tagNames.split(","));
        if(tags == null || tags.size() == 0)
            return null;
        TagManager tagManager = TagManager.getInstance();

        Expression expr = null;
        for(String tagName : tags){
            Tag tag = tagManager.getTag(tagName);
            if(tag == null){
                throw new QueryException(MessagesHolder._x("tag_not_found") + ":" + tagName);
            }
            Expression tagExpr = tagManager.getTagFilter(tag);
            if(expr != null)
                expr = expr.combine(tagExpr, Expression.SQL_AND);
            else
                expr = tagExpr;
            // The usage counter is keyed by the primary-key column of the table the tag applies
            // to.
            int refColumnId = TableManager.getInstance().getTable(tag.getTableId()).getPrimaryKey().getId();
            tagManager.increamentUsage(tag.getId(), refColumnId);
        }
        // The combined expression is described by the raw input string, not by the individual tag
        // names.
        if(expr!= null)
            expr.setDescription(tagNames);
        return expr;

    }
    /**
     * Resolves a name to an id through the cached name key. A missing or non-integer cache value
     * becomes -1, which triggers the ad_tag lookup. Only a positive id leads to a tag, and
     * anything else returns null. The name key is written only by getTag(int), so a database hit
     * here fills it as a side effect.
     */
    public Tag getTag(String name){
        String nameKey = getTagNameKey(name);
        int tagId = Tools.getInt(RedisUtils.getString(nameKey), -1);
        Tag tag = null;
        if(tagId==-1){
            tagId = QueryEngine.getInstance().doQueryInt("select id from ad_tag where name=?", new Object[]{name});
        }
        if(tagId>0)
            tag = getTag(tagId);

        return tag;
    }
    public Tag getTag(int id){
        String key = getTagKey(id);
        Tag tag = null;
        String tagStr = RedisUtils.getString(key);

        // On a cache miss the tag is rebuilt from the database and written back under both keys.
        if(Validator.isNull(tagStr)) {

            TableManager manager = TableManager.getInstance();
            QueryEngine engine = QueryEngine.getInstance();
            JSONObject obj = engine.doQueryObject("select id, name, css, trigger_type, table_id, filter,sqlfilter,aklist from ad_tag where id=?", new Object[]{id});
            // An unknown id returns null without caching anything, so the next call queries the
            // database again.
            if (obj == null) return null;
            tag = new Tag();
            tag.setId(obj.getInt("id"));
            String tagName = obj.getString("name");
            tag.setName(tagName);
            tag.setTableId(obj.getInt("table_id"));
            tag.setTriggerType(obj.optString("trigger_type"));
            Table table = manager.getTable(tag.getTableId());
            tag.setCss(obj.optString("css"));

            String filter = obj.optString("filter");
            Filter filterObj = null;
            Expression expr = null;
            // The stored filter is the starting expression, and the raw SQL filter and the
            // alternate-key list are ANDed in front of it.
            if(Validator.isNotNull(filter)){
                filterObj = Filter.parse(filter);
                expr = filterObj.getExprObject();
            }

            String sqlFilter = obj.optString("sqlfilter");
            if(Validator.isNotNull(sqlFilter))
                expr = new Expression(null, sqlFilter).combine(expr, Expression.SQL_AND);

            String akList = obj.optString("aklist");
            // The aklist holds alternate-key values. They are turned into primary-key ids and then
            // into IN clauses on TABLE.ID, split into groups of at most 1000 ids each.
            if(Validator.isNotNull(akList)){
                List<Integer> idList = parseToIdList(table, akList);
                if(idList.size()>0){
                    Partition<Integer> partition = new Partition<>(idList, 1000);
                    String inSQL = partition.toSQLWhereClause(table.getName()+".ID", false);
                    String desc = manager.getColumn("ad_tag.aklist").getDescription(LocaleContextHolder.getLocale());
                    expr = new Expression(null, inSQL, desc).combine(expr, Expression.SQL_AND);
                }
                else{
                    // If no ids are found, the restriction is not dropped. The tag is instead
                    // limited to primary key -1, and the description shows the first 20 characters
                    // of the list.
                    log.warn("Find no result in aklist: {}, will force id=-1 where clause", akList);
                    expr = new Expression(new ColumnLink(new int[]{table.getPrimaryKey().getId()}),
                            "-1", StringUtils.shorten(akList, 20)).combine(expr, Expression.SQL_AND);
                }

            }

            // Each ad_tag_filter row wraps the running expression in id order, using that row's
            // own combination. For two rows r1 and r2 the result is (r2 op2 (r1 op1 base)), so
            // changing the row order or ids changes the logic.
            JSONArray filters = engine.doQueryObjectArray("select id,combination,src_table_id, description,filter from ad_tag_filter where ad_tag_id=? order by id asc", new Object[]{id});
            for(int i=0;i<filters.length();i++){
                JSONObject row = filters.getJSONObject(i);
                int combination = Expression.parseCombination(row.getString("combination"));
                int srcTableId = row.getInt("src_table_id");
                Table srcTable = manager.getTable(srcTableId);
                String srcFilter = row.optString("filter");

                // The sub-select takes the distinct values of the linking column from the source
                // table, filtered by that row's filter. The tag table's primary key must then fall
                // IN that set.
                Column refColumn = manager.getRefColumn(table, srcTable);
                QueryRequestImpl request = engine.createRequest(null);
                request.setMainTable(srcTableId);
                request.addSelection(refColumn.getId());
                request.isDistinct(true);
                request.addParam(Filter.parse(srcFilter).getExprObject());
                String sql = request.toSQL();

                expr = new Expression(new ColumnLink(new int[]{table.getPrimaryKey().getId()}),
                        "IN(" + sql + ")", row.optString("description")).combine(expr, combination);
            }

            if(expr!=null)
                expr.setDescription(tag.getName());
            // The Filter is attached only when some expression exists. Otherwise tag.getFilter()
            // stays null, and getTagFilter returns null for tags without a trigger type.
            Filter tagFilter = new Filter();
            if(expr!=null){
                tagFilter.setExpression(expr.toString());
                tagFilter.setDescription(tag.getName());
                tag.setFilter(tagFilter);
            }
            tagStr = tag.toJSONString();
            RedisUtils.setString(key, tagStr, TAG_CACHE_TIMETOUT_SECONDS);
            RedisUtils.setString(getTagNameKey(tag.getName()), String.valueOf(tag.getId()), TAG_CACHE_TIMETOUT_SECONDS);
        }
        else{
            // Cache hit: the stored JSON is parsed and both keys get a fresh one-day lifetime, so
            // a tag that is used often stays cached.
            tag = Tag.parse(tagStr);
            RedisUtils.expireKey(key, TAG_CACHE_TIMETOUT_SECONDS);
            RedisUtils.expireKey(getTagNameKey(tag.getName()), TAG_CACHE_TIMETOUT_SECONDS);
        }
        return tag;
    }

    /**
     * Selects the primary key of every row whose alternate key matches any value in akList,
     * combined with OR. Results that are not integers become -1.
     */
    private List<Integer> parseToIdList(Table table, String akList) {
        QueryEngine engine = QueryEngine.getInstance();
        QueryRequestImpl request = engine.createRequest(null);
        request.setMainTable(table.getId());
        request.addSelection(table.getPrimaryKey().getId());
        ColumnLink cl = new ColumnLink(new int[]{table.getAlternateKey().getId()});
        Expression expr = Expression.parseORExpr(cl, akList);
        request.addParam(expr);
        String sql = request.toSQL();
        return engine.doQueryList(sql).stream().mapToInt(e->Tools.getInt(e, -1)).boxed().collect(Collectors.toList());
    }

    /**
     * Both keys are prefixed with the thread's schema so tags from different schemas do not share
     * cache entries. Id keys use ":tag:" and name keys use ":tagname:", so a tag whose name is all
     * digits does not share a key with that numeric id.
     */
    private String getTagKey(int id){
        return Database.getInstance().getLocalThreadSchema() + ":tag:" + id;
    }
    private String getTagNameKey(String name){
        return Database.getInstance().getLocalThreadSchema() + ":tagname:" + name;
    }

    public Expression getTagFilter(int tagId) {
        Tag tag = getTag(tagId);
        return getTagFilter(tag);
    }


    /**
     * A tag with a non-empty trigger type matches by membership in its stored ad_tag_item rows.
     * The tag id is an int, so it is appended to the SQL directly. Other tags use their cached
     * filter expression, or null when they have none.
     */
    public Expression getTagFilter(Tag tag) {
        Expression expr = null;

        if(Validator.isNotNull(tag.getTriggerType())){
            TableManager manager = TableManager.getInstance();
            Table tagTable = manager.getTable(tag.getTableId());
            String itemSQL = "select item_id from ad_tag_item where ad_tag_id=" + tag.getId();
            Table itemTable = manager.getTable("ad_tag_item");
            expr = new Expression(new ColumnLink(new int[]{tagTable.getPrimaryKey().getId()}),
                    "IN(" + itemSQL + ")", tag.getName());
        }
        else if(tag.getFilter() != null)
            expr = tag.getFilter().getExprObject();
        return expr;

    }

    /**
     * Returns the primary keys the tag matches. With tryItemTable set, a tag with a trigger type
     * reads its stored ad_tag_item rows. Otherwise the tag's filter is run against its table, and
     * a tag with no filter selects every primary key of that table.
     */
    public List<Integer> listItems(int tagId, boolean tryItemTable, VelocityContext context, Connection conn){
        QueryEngine engine = QueryEngine.getInstance();
        Tag tag = getTag(tagId);
        List list = null;
        if(Validator.isNotNull(tag.getTriggerType()) && tryItemTable){
            list = engine.doQueryList("select item_id from ad_tag_item where ad_tag_id=?",
                    new Object[]{tagId},conn);
        }
        if(list == null) {
            Expression expr = tag.getFilter() == null ? null : tag.getFilter().getExprObject();
            TableManager manager = TableManager.getInstance();
            Table table = manager.getTable(tag.getTableId());
            QueryRequestImpl request = engine.createRequest(null);
            request.setMainTable(table.getId());
            request.addSelection(table.getPrimaryKey().getId());
            if(expr != null)
                request.addParam(expr);

            String sql = request.toSQL();
            try{
                // Parameters in the generated SQL are resolved against the Velocity context before
                // the query runs on the caller's connection.
                QueryUtils.SQLWithParams sqlWithParams = AdSqlUtils.parseSQLParams(sql, null, context, conn);
                list = engine.doQueryList(sqlWithParams.getSQL(), sqlWithParams.getParams(), conn);
            }
            catch(Exception e){
                // Any failure in parameter resolution or the query is rethrown with the tag id
                // prepended to the message.
                throw new QueryException("Fail to list item for tag id="+tagId+":" + e.getMessage(), e);
            }
        }

        // Values that are not integers become -1.
        return list.stream().mapToInt(e -> Tools.getInt(e, -1)).boxed().collect(Collectors.toList());
    }

    /**
     * Returns the id set stored in one snapshot. The log row must belong to the given tag. itemset
     * is the JSON array of ids written by createTagItems, for example "[12,15]".
     */
    public List<Integer> listItems(int tagId, int logId){
        QueryEngine engine = QueryEngine.getInstance();
        JSONObject obj = engine.doQueryObject("select itemset from ad_tag_log where id=? and ad_tag_id=?",
                new Object[]{logId, tagId});
        String itemSet = obj.getString("itemset");
        JSONArray rows = new JSONArray(itemSet);
        List<Integer> ret = new ArrayList<>();
        for(int i=0;i<rows.length();i++){
            ret.add(rows.getInt(i));
        }
        return ret;
    }

    /**
     * SQL BETWEEN includes both bounds. logdate is the integer date number written by
     * createTagItems.
     */
    public List<TagLog> getTagLogs(int tagId, Date beginDate, Date endDate){
        QueryEngine engine = QueryEngine.getInstance();
        JSONArray objects = engine.doQueryObjectArray("select id, logdate, creationdate, itemcnt from ad_tag_log where ad_tag_id=? and creationdate between ? and ?",
                new Object[]{tagId, beginDate, endDate});
        List<TagLog> logs = new ArrayList<>();
        for(int i=0;i<objects.length();i++){
            JSONObject obj = objects.getJSONObject(i);
            TagLog log = new TagLog();
            log.setId(obj.getInt("id"));
            log.setTagId(tagId);
            log.setLogDate(obj.getInt("logdate"));
            // Relies on the query engine returning creationdate as a java.util.Date.
            log.setCreationDate((Date)obj.get("creationdate"));
            log.setItemCnt(obj.getInt("itemcnt"));

            logs.add(log);
        }
        return logs;
    }

    /**
     * Tagging counts as enabled only when the ad_tag table is known to TableManager.
     */
    public boolean isEnabled(){
        return TableManager.getInstance().getTable("ad_tag")!=null;
    }

    /**
     * Reads an item's tag history from the JSON array that createTagItems appends to. Entries
     * whose cdate does not parse are logged and skipped, and the rest are kept. When tagging is
     * disabled or no history row exists, an empty list is returned.
     */
    public List<ItemTagLog> getItemTagHistory(int tableId, int itemId){
        List<ItemTagLog> list = new ArrayList<>();
        if(!isEnabled())
            return list;

        JSONObject obj = QueryEngine.getInstance().doQueryObject("select taglist from ad_tag_itemtag where table_id=? and item_id=?",
                new Object[]{tableId, itemId});
        if(obj != null) {
            JSONArray tagList = new JSONArray(obj.getString("taglist"));
            tagList.forEach(row -> {
                JSONObject one = (JSONObject)row;
                try{
                    ItemTagLog logObj = new ItemTagLog();
                    logObj.setTagId(one.getInt("tagId"));
                    logObj.setTagName(one.getString("tagName"));
                    logObj.setLogId(one.getInt("logId"));
                    logObj.setLogTime(new QDate(one.getString("cdate")));
                    list.add(logObj);
                }
                catch(ParseException e){
                    log.error("Fail to parse {} as valid ad_tag_itemtag obj, will skip", one.toString(), e);
                }
            });
        }
        return list;
    }
    /**
     * Replaces a tag's stored members and returns the number of rows inserted. Items are computed
     * from the filter (tryItemTable=false) before the delete, so the old ad_tag_item rows never
     * feed the new set. All writes use the caller's connection, so the caller controls the
     * transaction.
     */
    public int createTagItems(int tagId, boolean createLog, VelocityContext vc, Connection conn) throws Exception{
        StopWatch watch = new StopWatch("tag"+tagId);
        watch.start();
        QueryEngine engine = QueryEngine.getInstance();

        List<Integer> items = listItems(tagId, false, vc, conn);
        engine.executeUpdate("delete from ad_tag_item where ad_tag_id=?", new Object[]{tagId}, conn);
        int cnt = engine.executeUpdateList("insert into ad_tag_item(id,ad_tag_id,item_id,creationdate) " +
                        "values (get_sequences('ad_tag_item')," + tagId + ",?, sysdate)",
                items.stream().map(i -> new Object[]{i}).collect(Collectors.toList()), conn);
        if(createLog) {
            int logId = engine.getSequence("ad_tag_log", conn);
            Date now = new Date();
            // Today is formatted as a date number. A result that is not numeric falls back to 0.
            int logDate = Tools.getInt(QueryUtils.dateNumberFormatter.get().format(now), 0);
            engine.executeUpdate("insert into ad_tag_log(id,ad_tag_id,logdate,creationdate,itemcnt,itemset) values (?, ?, ?, ?, ?,?)",
                    new Object[]{logId, tagId, logDate, now, items.size(), new StringBuilder(new JSONArray(items).toString())}, conn);
            Tag tag = getTag(tagId);
            String tagName = tag.getName();
            int tableId = tag.getTableId();
            // Uses the same entry shape (tagId, tagName, logId, cdate) that getItemTagHistory
            // parses.
            JSONObject logOneObj = new JSONObject().put("tagId", tagId)
                    .put("tagName", tagName)
                    .put("logId", logId)
                    .put("cdate", new QDate(now.getTime()).toString());
            String insertLogOne = new JSONArray().put(logOneObj).toString();
            // This one-entry CLOB is shared by every item that has no history row yet.
            Clob clobOne = QueryUtils.getClob(insertLogOne, conn);
            try(PreparedStatement pstmtInsert = conn.prepareStatement("insert into ad_tag_itemtag " +
                    "(id,table_id,item_id,taglist,creationdate,modifieddate) " +
                    "values (get_sequences('ad_tag_itemtag'),?,?,?,sysdate,sysdate)")){
                try(PreparedStatement pstmtUpdate = conn.prepareStatement("update ad_tag_itemtag " +
                        "set taglist=?, modifieddate=sysdate where id=?")){
                    // Pairs each new member with its existing history row. An itid of -1 means the
                    // item has none, so a row is inserted. Otherwise this entry is appended to the
                    // item's existing JSON array.
                    engine.doQueryObjectResultSet("select i.item_id itemid, nvl(it.id,-1) itid, it.taglist from ad_tag_item i left join ad_tag_itemtag it on (it.table_id=? and it.item_id=i.item_id) where i.ad_tag_id=? ",
                            new Object[]{tag.getTableId(),tagId}, conn, new JSONObjResultHandler(){
                        public void handleRow(JSONObject jo)throws Exception{
                            int itemId = jo.getInt("itemid");
                            int itemTagId = jo.getInt("itid");
                            String tagList = jo.optString("taglist");
                            if(itemTagId == -1){
                                pstmtInsert.setInt(1, tableId);
                                pstmtInsert.setInt(2, itemId);
                                pstmtInsert.setClob(3, clobOne);
                                pstmtInsert.executeUpdate();
                            }
                            else{
                                // An empty taglist on an existing row starts a new array instead
                                // of failing to parse.
                                JSONArray ja = Validator.isNull(tagList)?new JSONArray() : new JSONArray(tagList);
                                ja.put(logOneObj);
                                Clob clobNew = QueryUtils.getClob(ja.toString(), conn) ;
                                pstmtUpdate.setClob(1, clobNew);
                                pstmtUpdate.setInt(2, itemTagId);
                                pstmtUpdate.executeUpdate();
                            }
                        }
                    });
                }
            }

        }
        watch.stop();
        log.debug("createTagItems(tagId={}, createLog={}) duration:{} ms", tagId, createLog, watch.getTotalTimeMillis());
        return cnt;

    }

    /**
     * Counts one use and moves the tag to the front of the current user's recent list for that
     * column; for example, recent [5,9,3] with tag 9 becomes [9,5,3]. It runs on its own
     * connection, which the try-with-resources closes, separate from any caller transaction. The
     * recent list is updated only inside a web session.
     */
    public void increamentUsage(int tagId, int refColumnId) {
        try(Connection conn = QueryEngine.getInstance().getConnection()){
            QueryEngine.getInstance().executeUpdate(
                    INCREAMENT_USAGE_SQL, new Object[]{tagId, refColumnId}, conn);
            UserWebImpl userWeb = CustomerHttpSessionFilter.getUserWeb();
            if(userWeb!=null){
                Column refColumn = TableManager.getInstance().getColumn(refColumnId);
                List<Integer> idList = getRecentTagIds(userWeb, refColumn);
                // Boxing makes this remove(Object), which removes the id wherever it is.
                // remove(int) would remove by list position instead.
                idList.remove(new Integer(tagId));
                idList.add(0, tagId);
                saveRecentTagIds(userWeb, refColumn, idList, conn);
            }
        }
        catch(Exception ex){
            // A failure in the counter or in the preference write is rethrown as a QueryException
            // naming the tag.
            throw new QueryException("Fail to increament usage of tag id=" + tagId + ":" + ex.getMessage(), ex);
        }


    }

    /**
     * The preference is stored under "tag.recent" with the lowercase "table.column" name of the
     * referenced column as its key.
     */
    private void saveRecentTagIds(UserWebImpl userWeb, Column refColumn, List<Integer> idList, Connection conn) throws Exception {
        String name = (refColumn.getTable().getName() + "." + refColumn.getName()).toLowerCase();
        userWeb.setPreferenceValue("tag.recent", name, new JSONArray(idList).toString(), conn, true);
    }

    /**
     * Returns the saved recent tag ids, most recent first. A missing value or one that cannot be
     * read gives an empty list, and read errors are logged rather than thrown.
     */
    public List<Integer> getRecentTagIds(UserWebImpl userWeb, Column refColumn) {
        String name = (refColumn.getTable().getName() + "." + refColumn.getName()).toLowerCase();
        String pv = null;
        try{
            pv = userWeb.getPreferenceValue("tag.recent", name, true);
            if(Validator.isNotNull(pv)){
                JSONArray list = new JSONArray(pv);
                return IntStream.range(0, list.length()).mapToObj(i->list.getInt(i)).collect(Collectors.toList());
            }
        }
        catch(Exception e){
            log.error("Fail to read tag.recent from user preferenct value={} of column {}", pv, name, e);
        }
        return new ArrayList<>();
    }
}
