/*
 * Holds table, condition, action, robot parameter and owner fields, all private.
 */
package com.cyrelix.nea.core.mail;

public class NotifyParams
{
	private String tableName;
	
	private String sqlCondition;
	private String tableAction;
	private String robotAction;
	private String robotParam;
	private int ownerId;

}
