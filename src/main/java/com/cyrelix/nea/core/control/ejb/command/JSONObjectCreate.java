/*
 * Imports rows stored as JSON in Redis into database tables, one requested item at a time. The
 * command opens a Redis connection. For each item in the "datas" parameter it builds a Redis key
 * from the item's path and reads the stored JSON array. It maps each object's keys, which are
 * column descriptions in the system locale, to column names, regroups the values column by column,
 * and passes them to an "Import" event run through the helper. Per-item results are collected into
 * one message array, the overall code becomes -1 if any item fails, and the connection is closed
 * in the finally block on every path.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class JSONObjectCreate extends Command
{

	/**
	 * An exception from a single item is caught inside the loop, so the remaining items still run;
	 * failures outside the loop, such as connecting, parsing "datas" or empty input, end the whole
	 * call with code -1 and the exception message.
	 */
	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException
	{
		Jedis jedis = null;
		JSONArray datas = null;
		ValueHolder vh = null;

		try
		{
			vh = new ValueHolder();
			jedis = initJedis(event);

			datas = new JSONArray(event.getParameterValues("datas"));
			if ((datas == null) ||(datas.length() == 0))
			{
				throw new NDSException("data is not allowed to be empty");
			}
			
			int code = 0;
			JSONObject data = null;
			JSONArray message = new JSONArray();
			for (int i = 0; i < datas.length(); i++)
			{
				// Each array element is itself a JSON string and is parsed separately here.
				data = new JSONObject(datas.getString(i));
				JSONObject result = new JSONObject();
				try
				{
					result = handleData(data, jedis, event);
					logger.debug("result --------------------------"+result);
					// A nonzero code marks the batch as failed, but the result is appended either
					// way; a result without a "code" key makes getInt throw and lands in the catch
					// below.
					if(result.getInt("code")!= 0){
						code = -1;
						message.put(result);
					}else{
						message.put(result);
					}
				}
				catch (Exception e)
				{
					logger.error("未知错误:",e);
					code = -1;
					// When handleData itself threw, result is still the fresh empty object, so
					// that entry carries only the message.
					result.put("message", e.getMessage());
					message.put(result);
				}
			}
			vh.put("code", code);
			vh.put("message", String.valueOf(message));
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			vh.put("code", -1);
			vh.put("message", e.getMessage());
			
			return vh;
		}
		finally
		{
			if (jedis != null)
				jedis.close();
		}

		return vh;
	}

	/**
	 * Host and port come from configuration and the database index from the request, each falling
	 * back to a fixed default (database 1) when absent; a non-numeric port or database value makes
	 * Integer.valueOf throw.
	 */
	private Jedis initJedis(DefaultWebEvent event) throws Exception
	{
		String host = ConfigValues.get("qa.redis.host");
		Object portValue = ConfigValues.get("qa.redis.port");
		Object dataBaseValue = event.getParameterValue("redis_database");
		Integer port = portValue == null ? null : Integer.valueOf(String.valueOf(portValue));
		Integer dataBase = dataBaseValue == null ? null : Integer.valueOf(String.valueOf(dataBaseValue));
		
		logger.debug("redis_host:"+host);
		logger.debug("redis_post:"+port);
		logger.debug("redis_database:"+dataBase);
		
		if(host == null){
			host = "192.168.1.3";
		}
		if(port == null){
			port = 6379;
		}
		if(dataBase == null){
			dataBase = 1;
		}
		
		Jedis jedis = new Jedis(host, port);
		jedis.select(dataBase);
		
		return jedis;
	}

	private JSONObject handleData(JSONObject jo, Jedis jedis, DefaultWebEvent event) throws Exception
	{
		String key = jo.optString("key", "");
		String tableNameOrId = jo.optString("table", "");
		String isupdate = jo.optString("isupdate", "Y");
		if (Validator.isNull(key))
		{
			throw new Exception("key为空:" + key);
		}
		String data = null;
		// Both forms give the same key: "/a/b" and "a/b" each become
		// "qa:src:test:resources:data:a:b", because the leading slash supplies the separating
		// colon.
		if (key.startsWith("/"))
		{// 完整的key
			key = "qa:src:test:resources:data" + key.replaceAll("/", ":");
		}
		else
		{// 相对地址
			key = "qa:src:test:resources:data:" + key.replaceAll("/", ":");
		}

		
		if (jedis.exists(key))
		{
			// 获取数据
			data = jedis.get(key);

			if (Validator.isNull(data))
			{
				throw new Exception("数据不存在,无法导入:" + key);
			}

			TableManager manager = helper.getTableManager();
			Table table = manager.findTable(tableNameOrId);
			if (table == null)
			{
				throw new Exception("不存在该表:" + tableNameOrId);
			}
			
			JSONObject result = transportCNToDB(data, table, isupdate, event);

			return result;
		}
		throw new Exception("数据不存在,无法导入:" + key);
	}

	private JSONObject transportCNToDB(String string, Table table, String isupdate, DefaultWebEvent event) throws Exception
	{
		JSONArray datas = new JSONArray(string);

		// Only the first row decides the header, so keys that appear only in later rows are
		// ignored and keys missing from a later row become null values; an empty stored array
		// makes getJSONObject(0) throw.
		JSONObject firstData = datas.getJSONObject(0);
		JSONObject header = handleDataForDB(firstData, table);

		JSONObject params = new JSONObject();
		params.put("command", "Import");
		params.put("params", getObjectCreateParams(datas, header));
		
		DefaultWebEvent jie = AjaxUtils.createEventByRestTransaction(params, event.getContext());
		jie.setParameter("table", table.getName());
		// isupdate defaults to "Y" in handleData when the item omits it.
		jie.setParameter("update_on_unique_constraints", isupdate);
		jie.setParameter("nds.control.ejb.UserTransaction", "N");

		ValueHolder vh = helper.handleEvent(jie);
		
		JSONObject result = new JSONObject();
		// With a restResult present, a non-empty errors array replaces the response with code -1
		// and those errors; otherwise the whole holder is returned as JSON.
		if(vh.get("restResult")!=null)
		{
			JSONArray message = vh.toJSONObject().getJSONObject("restResult").optJSONArray("errors");
			logger.debug("vh-------------------------"+vh.toJSONObject());
			if(message ==null||message.length()==0){
				result = vh.toJSONObject();
			}else{
				result.put("code", -1);
				result.put("message", message);
			}
		}else{
			result = vh.toJSONObject();
		}
		
		return result;
	}

	/**
	 * Example: header {"Name":"NAME"} with rows [{"Name":"a"},{"Name":"b"}] yields
	 * {"NAME":["a","b"]}; two descriptions mapping to one column name share a single array.
	 */
	private JSONObject getObjectCreateParams(JSONArray datas, JSONObject header) throws Exception
	{
		JSONObject colName_Datas = new JSONObject();
		Iterator<String> it = header.keys();
		while (it.hasNext())
		{// 列名
			String key = it.next();
			colName_Datas.put(header.optString(key), new JSONArray());
		}

		for (int i = 0; i < datas.length(); i++)
		{
			JSONObject data = datas.getJSONObject(i);

			Iterator<String> it1 = header.keys();

			while (it1.hasNext())
			{// 列名
				String key = it1.next();

				Object value = data.opt(key);

				colName_Datas.getJSONArray(header.optString(key)).put(value);
			}
		}

		return colName_Datas;
	}

	private JSONObject handleDataForDB(JSONObject data, Table table) throws Exception
	{
		JSONObject header = new JSONObject();

		Iterator<String> it = data.keys();
		String key = null;
		String desc = null;
		while (it.hasNext())
		{
			desc = it.next();
			key = checkDescIsExist(desc, table);
			header.put(desc, key);
		}

		return header;
	}

	/**
	 * Every column is scanned without stopping, so when several match, the last one wins. A
	 * reference column matches either its own description or
	 * "description.alternateKeyDescription", and both produce "name__alternateKeyName". If nothing
	 * matches, an NDSException naming the table and description is thrown.
	 */
	private String checkDescIsExist(String desc, Table table) throws Exception
	{
		ArrayList<Column> columns = table.getColumns(new int[] { 1 }, false, Integer.MAX_VALUE);
		Column col = null;
		String columnName = null;
		Locale locale = TableManager.getDefaultSysLocale();
		for (int i = 0; i < columns.size(); i++)
		{
			col = columns.get(i);
			if(col.getReferenceTable()!=null){
				if(col.getDescription(locale).equals(desc)){
					columnName = col.getName() +"__"+col.getReferenceTable().getAlternateKey().getName();
				}else if((col.getDescription(locale)+"."+col.getReferenceTable().getAlternateKey().getDescription(locale)).equals(desc)){
					columnName = col.getName() +"__"+col.getReferenceTable().getAlternateKey().getName();
				}
			}else{
				if(col.getDescription(locale).equals(desc)){
					columnName = col.getName();
				}
			}
		}

		if (columnName == null)
		{
			throw new NDSException(table.getName() + " 不存在该字段:" + desc);
		}
		
		return columnName;
	}
}
