/*
 * Reacts to four action types on the groupuser table. For each, it looks up the affected row's
 * userid and then drops that user's cached group permission fields from Redis. The fields are
 * removed from every session token the user holds, under the current thread's schema.
 */
package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.monitor.ObjectActionEvent.ActionType;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.ucenter.util.RedisUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class GroupUserListener implements TableActionListener {
	private static final Logger log = LoggerFactory.getLogger(GroupUserListener.class);

	/**
	 * Only these four types trigger cleanup; every other action type on the table is ignored.
	 */
	private static final ActionType[] ACTIONTYPES = { ActionType.AC, ActionType.BM,
			ActionType.AM, ActionType.BD };

	public GroupUserListener() {

	}

	@Override
	public String getTableName() {
		return "groupuser";
	}

	@Override
	public void onAction(ObjectActionEvent event) throws Exception {
		if (Arrays.stream(ACTIONTYPES).anyMatch(e -> e.equals(event.getActionType()))) {
			int objectId = event.getObjId();
			QueryEngine.getInstance();
			Connection conn = (Connection) event.getContext().get("connection");
			// Uses the connection carried in the event context, not a new one; the int user id
			// widens to the long parameter of removeUserPerm.
			int userId = QueryEngine.getInstance().doQueryInt("select userid from groupuser where id=?",
					new Object[] { objectId }, conn);
			removeUserPerm(userId);
		}
	}

	private void removeUserPerm(long userId) {
		String schema = Database.getInstance().getLocalThreadSchema();
		// The token list is parsed as a JSON array whose elements must each hold a "token" string;
		// getString throws if one lacks it.
		JSONArray tokens = new JSONArray(RedisUtil.getTokens(userId));
		try (Jedis jedis = WebUtils.getJedis()) {
			List<String> vals = IntStream.range(0, tokens.length()).mapToObj(i -> {
				JSONObject obj = tokens.getJSONObject(i);
				String token = obj.getString("token");
				// For example, token abc and schema s1 give the key portal:token:abc:usrprop:s1.
				String key = String.format("portal:token:%s:usrprop:%s", token, schema);
				// remove the group permission fields of this token
				String[] groupPermFields = jedis.hgetAll(key).keySet().stream()
						.filter(field -> field.startsWith("$PEM_"))
						.toArray(String[]::new);
				// Redis HDEL needs at least one field, so keys without matching fields are left
				// untouched.
				if (groupPermFields.length > 0) {
					jedis.hdel(key, groupPermFields);
				}
				// Each entry exists only for the debug log, for example key->$PEM_a,$PEM_b, or
				// key-> when nothing matched.
				return key + "->" + String.join(",", groupPermFields);
			}).collect(Collectors.toList());
			log.debug("remove redis keys:{}", String.join(";", vals));
		}
	}
}
