/*
 * Evicts a user's cached basic info from Redis whenever a users row gets an AM, BD or VOID action,
 * so later reads miss the cache.
 */
package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.util.RedisUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersListener implements TableActionListener {
    private static final Logger log = LoggerFactory.getLogger(UsersListener.class);
    private static final ObjectActionEvent.ActionType[] ACTIONTYPES = new ObjectActionEvent.ActionType[] {
            ObjectActionEvent.ActionType.AM,
            ObjectActionEvent.ActionType.BD,
            ObjectActionEvent.ActionType.VOID
    };
    @Override
    public String getTableName() {
        return "users";
    }

    @Override
    public void onAction(ObjectActionEvent e) throws Exception {
        // Other action types leave the cache untouched.
        if (Arrays.stream(ACTIONTYPES).anyMatch(aType -> aType.equals(e.getActionType()))) {
            final int objectId = e.getObjId();
            // For object id 42 the key is lifecycle:user:info:basic:42.
            String key = String.format("lifecycle:user:info:basic:%s", objectId);
            RedisUtils.delKey(key);
            log.debug("remove redis key:{}",key);
        }
    }
}
