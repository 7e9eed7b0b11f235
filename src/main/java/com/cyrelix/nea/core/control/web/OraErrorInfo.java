/*
 * A mutable holder for a database error: a message, an error code, the raw error text and related
 * columns. It is filled through setters and read through getters with no checks.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.schema.Column;

import java.util.List;

public class OraErrorInfo {
	private String errorMessage;

	private String oraCode;

	private String oraErrorMessage;

	/**
	 * Null until setColumns is called. The setter stores the list reference it is given.
	 */
	private List<Column> columns;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getOraCode() {
		return oraCode;
	}

	public void setOraCode(String oraCode) {
		this.oraCode = oraCode;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	public String getOraErrorMessage() {
		return oraErrorMessage;
	}

	public void setOraErrorMessage(String oraErrorMessage) {
		this.oraErrorMessage = oraErrorMessage;
	}
}
