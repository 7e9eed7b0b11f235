package com.cyrelix.nea.core.control.web.filter.dto;

import org.json.JSONObject;
import lombok.Getter;

/**
 * The login the user centre reports for a token (body of its reply)
 */
@Getter
public class UserCenterLogin {
	private String token;
	private String language;
	private String userName;

	public UserCenterLogin() {
	}

	/**
	 * @param jo {"token":..., "language":..., "name":...}; language and name may also be in
	 *           "loginInfo" or "userInfo"
	 */
	public static UserCenterLogin convert(JSONObject jo) {
		UserCenterLogin login = new UserCenterLogin();
		login.token = jo.optString("token", null);
		login.language = jo.optString("language", null);
		login.userName = jo.optString("name", null);
		JSONObject loginInfo = jo.optJSONObject("loginInfo");
		JSONObject userInfo = jo.optJSONObject("userInfo");
		if (login.language == null && loginInfo != null) {
			login.language = loginInfo.optString("language", null);
		}
		if (login.language == null && userInfo != null) {
			login.language = userInfo.optString("language", null);
		}
		if (login.userName == null && userInfo != null) {
			login.userName = userInfo.optString("name", null);
		}
		return login;
	}
}
