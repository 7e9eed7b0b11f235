/*
 * Holds one client record built from a positional row of id, domain, name, description and logo
 * URL. The setters are package-private, so only code in this package can change a Client after
 * construction.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.util.Tools;

import java.util.List;

public class Client {

	private int id;
	private String domain;
	private String name;
	private String description;
	private String logoURL;

	/**
	 * The id goes through Tools.getInt with -1 as its default; the other four elements are cast to
	 * String, so a non-String value throws ClassCastException and a shorter row fails on get.
	 */
	Client(List row) {
		id = Tools.getInt(row.get(0), -1);
		domain = (String)row.get(1);
		name = (String)row.get(2);
		description = (String)row.get(3);
		logoURL = (String)row.get(4);
	}
	public int getId() {
		return id;
	}
	void setId(int id) {
		this.id = id;
	}
	public String getDomain() {
		return domain;
	}
	void setDomain(String domain) {
		this.domain = domain;
	}
	public String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	void setDescription(String description) {
		this.description = description;
	}
	public String getLogoURL() {
		return logoURL;
	}
	void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}
	
}
