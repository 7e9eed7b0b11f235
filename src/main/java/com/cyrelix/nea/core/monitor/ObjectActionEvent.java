package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.security.User;

import org.json.JSONObject;
import lombok.Getter;
import lombok.Setter;

/**
 * 对某个表的某条记录的操作事件，由 MonitorManager 分发给监听器
 */
@Getter
@Setter
public class ObjectActionEvent {

	/**
	 * 操作类型：A*=操作之后，B*=操作之前（C 新增，M 修改，D 删除，Q 查看，S 提交，R 反提交，A 审核，I 导入）
	 */
	public enum ActionType {
		/**
		 * The code string of each constant is the same as the constant's name.
		 */
		AC("AC"), AM("AM"), AQ("AQ"), BA("BA"), BC("BC"), BD("BD"), BI("BI"), BM("BM"), BR("BR"), BS("BS"),
		SUBMIT("SUBMIT"), VOID("VOID"), WEBACTION("WEBACTION");

		private final String type;

		ActionType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	private final int tableId;
	private final int objId;
	private final int adClientId;
	private final ActionType actionType;
	private final User operator;
	private final JSONObject context;
	/** The schema of the thread that created the event. */
	private final String schema;
	/** Id of the web action of a WEBACTION event, else -1. */
	private int webActionId = -1;

	/**
	 * @param context keys: connection, javax.servlet.http.HttpServletRequest, source, callevent,
	 *                statemachine
	 */
	public ObjectActionEvent(int tableId, int objId, int adClientId, ActionType actionType, User operator,
			JSONObject context) {
		this.tableId = tableId;
		this.objId = objId;
		this.adClientId = adClientId;
		this.actionType = actionType;
		this.operator = operator;
		// A null context becomes an empty object, so listeners can read it without a null check.
		this.context = (context == null ? new JSONObject() : context);
		// The schema is taken when the event is created, on the creating thread. Dispatching or
		// handling on another thread does not change it.
		this.schema = Database.getInstance().getLocalThreadSchema();
	}

	/**
	 * The event as posted to monitor handlers (the context, holding the connection and request, is not
	 * included).
	 */
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();
		jo.put("tableid", tableId);
		jo.put("objectid", objId);
		jo.put("clientid", adClientId);
		jo.put("action", actionType.getType());
		jo.put("schema", schema);
		// The key is set only for a positive id, so the default -1 is left out.
		if (webActionId > 0) {
			jo.put("webactionid", webActionId);
		}
		if (operator != null) {
			jo.put("operatorid", operator.getId());
			jo.put("operator", operator.getName());
		}
		return jo;
	}

	@Override
	public String toString() {
		// Used in the dispatch logs, so the context is never logged.
		return toJSONObject().toString();
	}
}
