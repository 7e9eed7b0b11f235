/*
 * Calls the user-centre endpoints over HTTP through the rest client and checks fields of the JSON
 * answers. One test logs in with a captcha and an encrypted password, then calls an endpoint that
 * needs a login, passing the returned token in the TOKEN header. The other test turns SAML sign-in
 * off and checks the code and message of the error answer.
 */
package com.cyrelix.ucenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature;
import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.standin.saml.SamlIdpStandIn;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The user-centre calls over HTTP, through the SDK's web part (UserCenterStandIn): answers {code, msg, body}.
 */
class UserCenterStandInTest extends UCenterTestSupport {

	@Test
	void passwordLoginThenALoggedInCall() {
		createUser(96101, "uc_t_http", "Pass1234", "13900096101", null);
		try {
			// Fetching the captcha needs no login; its body holds the sign used to look up the
			// answer in Redis.
			JSONObject captcha = new JSONObject(rest.getForObject("/user/captcha/image", String.class)).getJSONObject("body");
			String read = JsonUtil.readValue(redis.opsForValue().get("lifecycle:user:captcha:image:" + captcha.getString("sign")),
					UserCaptchaSignature.class).getCaptcha();
			JSONObject login = new JSONObject().put("type", "password").put("value", "uc_t_http").put("password", encrypt("Pass1234"))
					.put("sign", captcha.getString("sign")).put("captcha", read);
			// The login is sent as a JSON string with a JSON content type; the next line requires
			// the code 000000.
			JSONObject answer = new JSONObject(rest.postForObject("/user/login",
					new HttpEntity<>(login.toString(), headers(null, MediaType.APPLICATION_JSON)), String.class));
			assertEquals("000000", answer.getString("code"));
			String token = answer.getJSONObject("body").getString("token");

			HttpHeaders headers = headers(null, MediaType.APPLICATION_JSON);
			// The token goes in the TOKEN header, the way a logged-in client sends it.
			headers.set("TOKEN", token);
			JSONObject languages = new JSONObject(rest.exchange("/user/languages", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
			// The first entry should be zh_CN, the LANGUAGE that createUser gave the user, with
			// flag set to true.
			assertEquals("zh_CN", languages.getJSONArray("body").getJSONObject(0).getString("localeKey"));
			assertEquals(true, languages.getJSONArray("body").getJSONObject(0).getBoolean("flag"));
		} finally {
			deleteUser(96101);
		}
	}

	@Test
	void userCentreErrorIsAnsweredAsCodeAndMsg() {
		// SAML sign-in is switched off for this test only, so the SSO endpoint must refuse the
		// posted response.
		config("lifecycle.user.login.saml.enable", "false");
		HttpHeaders headers = headers(null, MediaType.APPLICATION_FORM_URLENCODED);
		// en-US makes the message come back in the English that the assertion on msg expects.
		headers.set("Accept-Language", "en-US");
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("SAMLResponse", SamlIdpStandIn.response("http://127.0.0.1/saml/idp", "root"));
		JSONObject answer = new JSONObject(rest.postForObject("/saml/SSO", new HttpEntity<>(form, headers), String.class));
		// The refusal arrives as an ordinary JSON answer that carries the code 000055 and its
		// message.
		assertEquals("000055", answer.getString("code"));
		assertEquals("SAML sign-in is not enabled", answer.getString("msg"));
	}
}
