/*
 * plain data holder for one web action's display, target table, filter and script settings; lombok
 * @Data generates getters, setters, equals, hashCode and toString from every field.
 */
package com.cyrelix.nea.core.web.action.dto;

import lombok.Data;

@Data
public class WebActionDTO {

	private int id;
	private String name;

	private String displayType;
	private String description;
	private String iconURL;

	private String table;
	private String tableCategory;

	private String subsystem;
	private int priority;

	private String filter;

	private String actionType;
	private String scriptPath;
	private String scripts;
	private String urlTarget;
	
	private String comments;
	/**
	 * primitive, so it defaults to false, and lombok names its getter isUserTrans.
	 */
	private boolean userTrans;
	private String props;
	private String groupFilter;
	private String userFilter;
	private String dataFilter;
	
}
