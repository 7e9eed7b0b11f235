package com.cyrelix.nea.core.rest;

/**
 * Status carried by the "sip_status" response header of the portal's REST replies (see
 * RestClient): the header holds {@link #toString()}, the code, and {@link #getStatus(String)} reads
 * it back.
 */
public enum SipStatus {
	/**
	 * the call succeeded
	 */
	SUCCESS("0000"),
	/**
	 * authentication failed or not allowed (a guest, no permission)
	 */
	AUTH_FAILD("1009");

	private final String code;

	SipStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @return the code, the value of the sip_status header
	 */
	@Override
	public String toString() {
		// The header holds the code, not the constant name, so read it back with getStatus, not
		// valueOf.
		return code;
	}

	/**
	 * @param code value of the sip_status header
	 * @return the status of that code, null when unknown
	 */
	public static SipStatus getStatus(String code) {
		if (code == null) {
			return null;
		}
		// Blanks around the header value are ignored; an unknown code gives null, which callers
		// have to check.
		String c = code.trim();
		for (SipStatus s : values()) {
			if (s.code.equals(c)) {
				return s;
			}
		}
		return null;
	}
}
