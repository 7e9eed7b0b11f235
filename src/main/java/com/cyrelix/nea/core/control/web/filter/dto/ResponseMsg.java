package com.cyrelix.nea.core.control.web.filter.dto;

/**
 * Reply of the user centre: {"code":"000000","msg":"success","body":{...}}
 */
public class ResponseMsg<T> {
	public static final String OK_CODE = "000000";

	private String code;
	private String msg;
	private T body;

	public ResponseMsg() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public T getBody() {
		return body;
	}

	public void setBody(T body) {
		this.body = body;
	}

	public boolean isOk() {
		return OK_CODE.equals(code);
	}
}
