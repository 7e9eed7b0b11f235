/*
 * Typed holder for a user-centre reply; Lombok's @Data generates its accessors, equals, hashCode
 * and toString.
 */
package com.cyrelix.nea.core.control.web.filter.dto;

import lombok.Data;

/**
 * Reply of the user centre: {"code":"000000","msg":"success","body":{...}}
 */
@Data
public class ResponseMsg<T> {
	public static final String OK_CODE = "000000";

	private String code;
	private String msg;
	private T body;

	public ResponseMsg() {
	}

	public boolean isOk() {
		// Calling equals on the constant means a null code counts as not OK instead of throwing.
		return OK_CODE.equals(code);
	}
}
