/*
 * Lists the outcomes of a license check, each with a lowercase text and an integer code from 0 to
 * 12. getStatus maps a code back to its constant through a map built on first use. isValid is true
 * only for VALID.
 */
package com.cyrelix.nea.core.control.web;

import java.util.HashMap;
import java.util.Map;

public enum LicenseStatus {

	/**
	 * The codes are distinct, so each one is a unique key in the lookup map.
	 */
	VALID("valid", 0), NO_SERIALNO("no_serialno", 1), MISMATCH_PORT("mismatch_port", 2), MISMATCH_LOCAL_IP("mismatch_local_ip", 3), MISMATCH_MAC_ADDR(
			"mismatch_mac_addr",
			4), MISMATCH_PUBLIC_IP("mismatch_public_ip", 5), ILLEGALLY_MODIFIED("illegally_modified", 6), USER_COUNT_EXCEEDED("user_count_exceeded",
					7), EXPIRED("expired", 8), LICENSE_FILE_NOT_FOUND("license_file_not_found", 9), EXCEPTION("exception", 10), OUT_SYNC("out_sync",
							11), FROZEN("frozen", 12);

	private String value;

	private int code;

	private static Map<Integer, LicenseStatus> status;

	/**
	 * Fills the map from all thirteen constants on the first call. getStatus(8) gives EXPIRED, and
	 * any code outside 0–12, such as 13, gives null.
	 */
	public static LicenseStatus getStatus(int code) {
		if (status == null) {
			status = new HashMap<>();
			status.put(VALID.getCode(), VALID);
			status.put(NO_SERIALNO.getCode(), NO_SERIALNO);
			status.put(MISMATCH_PORT.getCode(), MISMATCH_PORT);
			status.put(MISMATCH_LOCAL_IP.getCode(), MISMATCH_LOCAL_IP);
			status.put(MISMATCH_MAC_ADDR.getCode(), MISMATCH_MAC_ADDR);
			status.put(MISMATCH_PUBLIC_IP.getCode(), MISMATCH_PUBLIC_IP);
			status.put(ILLEGALLY_MODIFIED.getCode(), ILLEGALLY_MODIFIED);
			status.put(USER_COUNT_EXCEEDED.getCode(), USER_COUNT_EXCEEDED);
			status.put(EXPIRED.getCode(), EXPIRED);
			status.put(LICENSE_FILE_NOT_FOUND.getCode(), LICENSE_FILE_NOT_FOUND);
			status.put(EXCEPTION.getCode(), EXCEPTION);
			status.put(OUT_SYNC.getCode(), OUT_SYNC);
			status.put(FROZEN.getCode(), FROZEN);
		}
		return status.get(code);
	}

	private LicenseStatus(String value, int code) {
		this.value = value;
		this.code = code;
	}

	public boolean isValid() {
		return VALID.equals(this);
	}

	/**
	 * Returns the lowercase text, for example "user_count_exceeded", rather than the constant
	 * name; name() still gives the constant.
	 */
	@Override
	public String toString() {
		return this.value;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}
}
