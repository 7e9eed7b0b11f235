/*
 * Produces a JSON array of resource values per row of a table, as described by the table's
 * list_img_data_sql or list_img_data property, and caches each array in Redis.
 * getResourcesByTemplate reads cached arrays in one MGET and loads the rest from the database in
 * batches. It then writes them back with MSET and resets the expiry of every returned key. Rows
 * come either as-is from a custom SQL or by filling the list_img_data JSON template with column
 * values. clearCache removes cached arrays for a whole table or for given ids.
 */
package com.cyrelix.nea.core.control.util;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.Expression;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.Partition;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.core.velocity.VelocityUtils;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import io.micrometer.core.instrument.util.StringEscapeUtils;

import java.sql.Connection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class ResourceManager {
	private static final Logger log = LoggerFactory.getLogger(ResourceManager.class);
    /**
     * Cache lifetime used when portal.resource.template.timeout is not configured: 7 × 24 × 3600 =
     * 604800 seconds, one week.
     */
    private static final int DEFAULT_CACHE_SECONDS = 604800;
	private static final String REDIS_KEY = "portal:res:$schema:$table:$id";
	private static ResourceManager instance = null;
	public static ResourceManager getInstance(){
		if(instance==null){
			instance = new ResourceManager();
		}
		return instance;
	}
	private ResourceManager(){
		
	}
	
    private String getRedisKey(String schema,String tableName, int objectId){
    	// Keys look like portal:res:<schema>:<table>:<id>. Callers pass the lower-cased table
    	// name, so the clearCache pattern matches the same keys.
    	return "portal:res:"+schema+":"+tableName+":"+objectId;
    }
	
	public boolean hasResourceTemplate(Table table){
		// True when either property holds a non-empty string. getResourcesByTemplateFromDB tries
		// list_img_data_sql first.
		return Validator.isNotNull((String)table.getJSONProp("list_img_data_sql")) ||
				Validator.isNotNull((String)table.getJSONProp("list_img_data"));
	}
	 public JSONArray getResource(Table table, int id) {
        List<Integer> list = new ArrayList<>();
        list.add(id);
        Map<Integer, JSONArray> resourcesByTemplate = getResourcesByTemplate(table, list);

       
        
        // An id with no matching row maps to an empty array, not null, because
        // getResourcesByTemplate fills misses with empty arrays.
        return resourcesByTemplate.get(id);
    }



    
    /**
     * get large size image url
     * @param table
     * @param id
     * @return
     */
    public String getResourceImageLargeSize(Table table, int id){
    	String url=null;
    	  JSONArray resource = getResource(table,id);
    	  if (resource != null && resource.length() > 0) {
              // The last element of the resource array is taken as the large image. An empty or
              // absent array gives null.
              url = resource.optString(resource.length() - 1, null);
    	  }
    	  return url;
    }
	 	/**
	     * get resources by template from DB
	     * @param table
	     * @param ids
	     * @param conn It's better to reuse a connection outside if I am continuous to get resource under same transaction,Not closed in this method.
	     * @return
	     */
	    private Map<Integer, JSONArray> getResourcesByTemplateFromDB(final Table table, Collection<Integer> ids,Connection conn) throws Exception {
	        VelocityContext vc = VelocityUtils.createContext();
	        // The ids are split into groups of up to 1000, each queried separately. The same
	        // VelocityContext is reused, with its ids value replaced for each group.
	        Partition<Integer> partition = Partition.ofSize(new ArrayList<>(ids), 1000);

	       
	        
	        String listImgDataSql = (String) table.getJSONProp("list_img_data_sql");
	        
	        // The custom SQL must return the row id as an integer in its first column. The whole
	        // row becomes that id's resource array.
	        if (listImgDataSql!=null) {
	        	//easy case, just use the custom sql to get
	            Map<Integer, JSONArray> rows = partition.stream().map(list -> {
	                vc.put("ids", list);
	               
	                QueryUtils.SQLWithParams params = null;
	                try {
	                    params = AdSqlUtils.parseADSQL(listImgDataSql, vc, conn);

	                 
	                    JSONArray objects = QueryEngine.getInstance().doQueryJSONArray(params.getSQL(), params.getParams(),conn);

	                    return IntStream.range(0, objects.length())
	                            .mapToObj(i -> new AbstractMap.SimpleEntry<>(objects.getJSONArray(i).getInt(0), objects.getJSONArray(i)))
	                            .collect(Collectors.toList());

	                } catch (Exception e) {
	                    throw new RuntimeException(e);
	                }
	            }).flatMap(Collection::stream).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (oldValue, newValue) -> oldValue));

	            return rows;
	        }
	        
	        //try to parse list template
	        String listImgDataOrig = (String) table.getJSONProp("list_img_data");
	        if (Validator.isNull(listImgDataOrig)) {
	        	//invalid props for resource template
	            throw new NDSRuntimeException("Internal Error, check props#list_img_data which is empty for table "+table.getName());
	        }

	        // A LinkedHashMap keeps placeholders in the order they appear. That order is both the
	        // selection order below and the column index stored for each placeholder.
	        HashMap<String, Integer> colIndex = new LinkedHashMap<>();
	        
	        String listImgData=addToColumnIndex(listImgDataOrig, colIndex);
	        
	        // The template must start with $ID$ and then $<alternate key>$, so result column 0 is
	        // the id used as the map key. For example, ["$ID$","$NO$",...] passes when NO is the
	        // alternate key.
	        if(colIndex.get("$ID$")!=0 || colIndex.get("$"+table.getAlternateKey().getName()+"$")!=1){
	        	throw new NDSRuntimeException("Internal Error, check props#list_img_data which must have ID and AK as first two elements for table "+table.getName());
	        	
	        }
	        
	        QueryRequestImpl quest = QueryEngine.getInstance().createRequest(null);
	        quest.setMainTable(table.getId());
	        colIndex.keySet().stream().forEach(c->{
	        	// Strips the dollar signs. A name without a dot is qualified with the main table,
	        	// and a dotted name is used as a link path as written.
	        	String name = c.substring(1, c.length()-1);
	        	ColumnLink clink = new ColumnLink(name.contains(".")?name:(table.getName()+"."+name));
	        	quest.addSelection(clink.getColumnIDs(), false, "");
	        });
	        // The ids placeholder stays in the SQL text and is filled from the context's ids list
	        // for each group by parseSQLParams, so the SQL is built once and reused.
	        Expression expr = new Expression(new ColumnLink(new int[] { table.getPrimaryKey().getId() }), "in (#{ids,type=int,multiple=true,refColumn=" + table.getName()+".id})");
	        quest.addParam(expr);

	        String sql = quest.toSQL();
	        Map<Integer, JSONArray> rows = partition.stream().map(list -> {
	            vc.put("ids", list);
	            QueryUtils.SQLWithParams params = null;
	            try {
	                params = AdSqlUtils.parseSQLParams(sql, null, vc, conn);

	                JSONArray objects = QueryEngine.getInstance().doQueryJSONArray(params.getSQL(), params.getParams(),conn);

	                // Each row is rendered through the template and keyed by its id in column 0.
	                // As above, a duplicate id keeps its first row.
	                return IntStream.range(0, objects.length())
	                        .mapToObj(i -> new AbstractMap.SimpleEntry<>(objects.getJSONArray(i).getInt(0), convert(listImgData, objects.getJSONArray(i), colIndex)))
	                        .collect(Collectors.toList());

	            } catch (Exception e) {
	            	log.error("fail to handle table:{}",table.getName(),e);
	                throw new RuntimeException(e);
	            }
	        }).flatMap(Collection::stream).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (oldValue, newValue) -> oldValue));

	        return rows;
	    }


	private JSONArray convert(String teamplate, JSONArray jsonArray, HashMap<String, Integer> colIndex) {
        // Maps each $NAME$ key to the value at its column index in the row. Strings are
        // JSON-escaped so that quotes or backslashes in data do not break the template.
        Map<String, Object> map = colIndex.entrySet().stream().map(e -> {
            Object opt = jsonArray.opt(e.getValue());
            
            if (opt instanceof String) {
                opt = StringEscapeUtils.escapeJson((String) opt);
            }
            
            return new AbstractMap.SimpleEntry<>(e.getKey(), opt);
        }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (oldValue, newValue) -> oldValue));

        // The filled template must parse as a JSON array. If not, the text is logged and an
        // IllegalArgumentException is raised, which the batch lambda wraps in a RuntimeException.
        String al = QueryUtils.replaceVariables(teamplate, map);
        try {
            return new JSONArray(al);
        }catch (Throwable ex){
        	log.error("Not a valid json array which is defined by current ad_table#props#list_img_data:{}",al,ex);
            throw new IllegalArgumentException("Illegal JSONArray format, check server log for details");
        }
    }		
		private String addToColumnIndex(String sql,HashMap<String,Integer> colIndex){
	        // Collects every $NAME$ pair in scan order, upper-cased, giving each new name the next
	        // index. A repeated name keeps its first index, and an unpaired trailing $ ends the
	        // scan. For ["$id$","$img$"] the map becomes {$ID$=0, $IMG$=1}.
	        int p=0;
	        while(p<sql.length()) {
	            int p1 = sql.indexOf("$", p);
	            if(p1>-1){
	                int p2=sql.indexOf("$", p1+1);
	                if(p2>-1){
	                    String n=sql.substring(p1, p2+1).toUpperCase();
	                    if(!colIndex.containsKey(n)){
	                        colIndex.put(n, colIndex.size());
	                    }
	                    p=p2+1;
	                }
	                else break;
	            }else{
	                break;
	            }
	        }
	        
	        //contruct real SQL
	        String ret=sql;
	        // Rewrites each placeholder to its upper-case form regardless of case, so the returned
	        // template matches the keys used in convert.
	        for(String e:colIndex.keySet()){
	            ret= StringUtils.replaceIgnoreCase(ret, e, e);
	        }
	        return ret;
	    }
	public Map<Integer, JSONArray> getResourcesByTemplate(Table table, List<Integer> ids) {
		// An empty id list returns at once without touching Redis or the database.
		if(ids.size()==0)return new HashMap<>();

		String schema = com.cyrelix.nea.core.schema.Database.getInstance().getLocalThreadSchema();
		String tableName =  table.getName().toLowerCase();
		int cacheTime = ConfigValues.get("portal.resource.template.timeout", DEFAULT_CACHE_SECONDS);

		List<String> keyList = ids.stream().map(id -> getRedisKey(schema,tableName, id)).collect(Collectors.toList());

		Map<Integer, JSONArray> ret= new HashMap<>();

		Set<Integer> noValueIds=new HashSet<>();;
		
		try (Jedis jedis= WebUtils.getJedis()){
			try (Connection conn= QueryEngine.getInstance().getConnection()){
				// MGET returns values in key order, so index i lines up with ids.get(i). A missing
				// key comes back as null and is queued for the database.
				List<String> values = jedis.mget(keyList.toArray(new String[]{}));

				for (int i = 0; i < values.size(); i++) {
					String v = values.get(i);
					int id = ids.get(i);

					if (Validator.isNotNull(v)) {
						ret.put(id, new JSONArray(v));
					} else {
						noValueIds.add(id);
					}
				}

				// The connection opened above is shared by every batch and is closed when this
				// block ends.
				Map<Integer,JSONArray> resourcesByTemplateFromDB = getResourcesByTemplateFromDB(table, noValueIds,conn);

				// Ids with no row are stored as empty arrays, so later calls find them in Redis
				// instead of querying again.
				noValueIds.stream().filter(id -> !resourcesByTemplateFromDB.containsKey(id)).forEach(id -> resourcesByTemplateFromDB.put(id, new JSONArray()));

				// Flattens the entries into alternating key and value strings, the argument form
				// MSET takes.
				List<String> kvs = resourcesByTemplateFromDB.entrySet().stream().map(e -> {
					List<String> r = new ArrayList<>();
					r.add(getRedisKey(schema,tableName, e.getKey()));
					r.add(e.getValue().toString());

					return r;
				}).flatMap(Collection::stream).collect(Collectors.toList());

				ret.putAll(resourcesByTemplateFromDB);
				Pipeline pipelined = jedis.pipelined();
				if (kvs.size() > 0) {
					jedis.mset(kvs.toArray(new String[]{}));
				}
                // The expiry is reset for every returned id, including ids read from the cache, so
                // each read extends a cached entry's lifetime.
                ret.keySet().forEach(id->pipelined.expire(getRedisKey(schema,tableName, id), cacheTime));

				pipelined.sync();
			}

		}
		catch(Exception e){
			// Redis, connection and query failures all surface as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
		return ret;
	}

	public void clearCache(Table table) {
		String schema = com.cyrelix.nea.core.schema.Database.getInstance().getLocalThreadSchema();
		String tableName =  table.getName().toLowerCase();
		try (Jedis jedis = WebUtils.getJedis()){
			// Deletes every cached array of this table in the current thread's schema by key
			// pattern.
			RedisUtils.delKeyPattern("portal:res:"+schema+":"+tableName+":*", jedis);
		}
	}
	
	public void clearCache(Table table, int[] ids) {
		String schema = com.cyrelix.nea.core.schema.Database.getInstance().getLocalThreadSchema();
		String tableName =  table.getName().toLowerCase();
		// Only the listed ids are removed, for the current schema and table.
		List<String> keys = IntStream.range(0, ids.length).mapToObj(i -> getRedisKey(schema,tableName, ids[i])).collect(Collectors.toList());
		
		try(Jedis jedis = WebUtils.getJedis()){
			jedis.del(keys.toArray(new String[0]));
		}
	}

}
