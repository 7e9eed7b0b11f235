/*
 * Keeps a hashed copy of each user's password whenever a users row in the default schema is
 * created (AC) or modified (AM). The stored password is read on the connection taken from the
 * event context. It is hashed with a fresh 10-character random string, and the hash, the random
 * string and either the plain password or an empty string are written back to the same row over
 * that connection.
 */
package com.cyrelix.nea.security;

import cn.hutool.core.util.RandomUtil;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.monitor.ObjectActionEvent;
import com.cyrelix.nea.core.monitor.TableActionListener;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.security.pwd.PwdEncryptor;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成password value
 *
 */
public class PasswordHashSync implements TableActionListener {
	private static Logger logger = LoggerFactory.getLogger(PasswordHashSync.class);
	
	@Override
	public String getTableName() {
		return "users";
	}

	@Override
	public void onAction(ObjectActionEvent event) throws Exception {
		if (!Database.getInstance().getDefaultSchema().equals(event.getSchema()))
			return;
		
		ObjectActionEvent.ActionType type = event.getActionType();
		if (!(type == ObjectActionEvent.ActionType.AC || type == ObjectActionEvent.ActionType.AM))
			return;
		
		QueryEngine engine = QueryEngine.getInstance();
		Connection conn = (Connection) event.getContext().get("connection");
		int objectId = event.getObjId();
		String password = (String)QueryEngine.getInstance().doQueryOne(
				"SELECT PASSWORD FROM USERS WHERE ID = ?", new Object[] {objectId}, conn);	
		
		// Null, empty or whitespace-only values leave the row untouched. Because the update below
		// can blank PASSWORD, a later modify of the same user then skips here and keeps the
		// earlier hash.
		if (password == null || password.trim().equals("")) {
			logger.debug("User password is empty, skip updating");
			return;
		}
		
		// change password
		String randStr = RandomUtil.randomString(10);
		String passwordHash = PwdEncryptor.encrypt(password, randStr);
		// The plain value is kept only when the property is exactly "true". The default "false",
		// or any other value, writes "" into PASSWORD.
		String plainPasswd = "true".equals(WebUtils.getProperty("lifecycle.user.password.plain.enable", "false"))?password: ""; 
		QueryEngine.getInstance().executeUpdate(
				"UPDATE USERS SET PASSWORDHASH = ?, PWDRAND = ?, PASSWORD = ? WHERE ID = ?",
				new Object[] {passwordHash, randStr, plainPasswd, objectId},conn);
	}

}
