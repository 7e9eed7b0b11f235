/*
 * Gives the user-centre tests their shared setup on top of AppTestSupport: the injected services
 * and Redis, temporary settings, request binding, user rows and a password login. config records
 * the first value of each setting in savedConfig, and restore writes those values back after every
 * test and clears the bound login and request. login chains the other helpers. It binds a request
 * with no token to set the User-Agent, fetches an image captcha, reads its answer from Redis,
 * encrypts the password with the public key and then calls baseService.login. tokenState and
 * deleteUser read and clear the Redis keys that the services keep per token and per user.
 */
package com.cyrelix.ucenter;

import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.TokenStateEnum;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature;
import cn.lannolin.ucenter.domain.vo.UserImageCaptchaVO;
import cn.lannolin.ucenter.manager.UserManager;
import cn.lannolin.ucenter.service.UCenterBaseService;
import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.AppTestSupport;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.security.pwd.PwdEncryptor;
import com.cyrelix.ucenter.service.UCenterConfigurationService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Helpers of the user-centre tests: AD_PARAM settings changed for one test (restored after it), a
 * request bound as the filter binds it, users of their own, and the password login of the login page
 * (image captcha, password RSA-encrypted with the public key of getPubKey).
 */
abstract class UCenterTestSupport extends AppTestSupport {

	@Autowired
	protected UCenterBaseService baseService;

	@Autowired
	protected UCenterConfigurationService configurationService;

	@Autowired
	protected StringRedisTemplate redis;

	/**
	 * User-Agent values that make a bound request look like a desktop or a mobile browser.
	 */
	protected static final String PC = "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0 Safari/537.36";

	protected static final String MOBILE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148 Safari/604.1";

	/**
	 * Token states as stored in the basic field of a token's Redis hash; tokenState returns one of
	 * these for comparison.
	 */
	protected static final String LIVING = TokenStateEnum.LIVING.getState();

	protected static final String DYING = TokenStateEnum.DYING.getState();

	protected static final String KICK = TokenStateEnum.KICK.getState();

	/**
	 * Maps each setting name to its value before the first change in this test; a null value means
	 * the setting was absent. Insertion order is kept for restore.
	 */
	private final Map<String, String> savedConfig = new LinkedHashMap<>();

	protected void config(String name, String value) {
		Properties props = Database.getInstance().getDefaultConfig().getProperties();
		// Only the first change is recorded, so two calls for the same name still restore the
		// original value and not the first test value.
		if (!savedConfig.containsKey(name)) {
			savedConfig.put(name, props.getProperty(name));
		}
		props.setProperty(name, value);
	}

	@AfterEach
	void restore() {
		Properties props = Database.getInstance().getDefaultConfig().getProperties();
		savedConfig.forEach((name, value) -> {
			// A setting that did not exist before is removed, since Properties would throw on a
			// null value.
			if (value == null) {
				props.remove(name);
			} else {
				props.setProperty(name, value);
			}
		});
		savedConfig.clear();
		// The login and the request are cleared too, so the next test does not start with this
		// test's user bound.
		UserManager.removeUserLoginInfo();
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * Binds a pc request carrying the token (may be null) and, for a living token, its login in
	 * UserManager, as UCenterServerFilter does.
	 */
	protected MockHttpServletRequest bind(String token) {
		return bind(token, PC);
	}

	protected MockHttpServletRequest bind(String token, String userAgent) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/servlets/binserv/Do");
		request.addHeader("User-Agent", userAgent);
		request.setRemoteAddr("127.0.0.1");
		// A null token leaves the attribute unset; login relies on this to bind a request that
		// carries only a User-Agent.
		if (token != null) {
			request.setAttribute("token", token);
		}
		// The request is bound before the lookup below, because getUserLoginInfoNoCheck takes no
		// token argument and depends on the bound request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
		// Any login left from an earlier bind is dropped first, so a null token never inherits it.
		UserManager.removeUserLoginInfo();
		if (token != null) {
			UserLoginInfo userLoginInfo = baseService.getUserLoginInfoNoCheck();
			UserManager.setUserLoginInfo(userLoginInfo);
		}
		return request;
	}

	/**
	 * A fresh internal user (an earlier one of the same id is removed first).
	 */
	protected void createUser(long id, String name, String password, String phone, String mail) {
		// Deleting first lets the insert run again after a test that failed before its cleanup.
		deleteUser(id);
		// The salt is built from the id, for example r96101; it is stored in PWDRAND next to the
		// hash that PwdEncryptor makes with it.
		String rand = "r" + id;
		jdbc().update("INSERT INTO USERS (ID, AD_CLIENT_ID, NAME, TRUENAME, EMAIL, PHONE, PASSWORDHASH, PWDRAND, ISACTIVE, ISADMIN,"
				+ " SGRADE, LANGUAGE, B_LANGUAGE_ID, SCOPE, NEEDRESETPWD, LASTPWDMODIFIEDDATE, CREATIONDATE, MODIFIEDDATE, OWNERID, MODIFIERID)"
				+ " VALUES (?, 37, ?, ?, ?, ?, ?, ?, 'Y', 'N', 0, 'zh_CN', 1, 'inter', 'N', SYSDATE, SYSDATE, SYSDATE, 893, 893)",
				id, name, name, mail, phone, PwdEncryptor.encrypt(password, rand), rand);
	}

	protected void deleteUser(long id) {
		jdbc().update("DELETE FROM USERS WHERE ID = ?", id);
		// The user's cached info and online list in Redis are removed as well, so a new user with
		// this id starts without them.
		redis.delete("lifecycle:user:info:basic:" + id);
		redis.delete("lifecycle:user:online:list:" + id);
	}

	protected String encrypt(String password) {
		// Only the public key is given, so this RSA object can encrypt but not decrypt; the result
		// is Base64, the form in which login sends it.
		return new RSA(null, configurationService.getPubKey()).encryptBase64(password, KeyType.PublicKey);
	}

	/**
	 * The captcha drawn on the image of the sign, as the user reads it.
	 */
	protected String captchaOf(UserImageCaptchaVO vo) {
		// The answer is read from the captcha signature that Redis keeps under the sign, not from
		// the image.
		String value = redis.opsForValue().get("lifecycle:user:captcha:image:" + vo.getSign());
		return JsonUtil.readValue(value, UserCaptchaSignature.class).getCaptcha();
	}

	protected UserLoginInfo login(String name, String password) {
		return login(name, password, PC);
	}

	protected UserLoginInfo login(String name, String password, String userAgent) {
		// Binding with no token first gives the login call a request with the chosen User-Agent,
		// which is how a MOBILE login is told apart from a pc one.
		bind(null, userAgent);
		UserImageCaptchaVO captcha = configurationService.getImageCaptcha();
		UserLoginDTO dto = new UserLoginDTO();
		dto.setType("password");
		dto.setValue(name);
		dto.setPassword(encrypt(password));
		dto.setSign(captcha.getSign());
		// The sign and the answer must both belong to the captcha fetched just above.
		dto.setCaptcha(captchaOf(captcha));
		return baseService.login(dto);
	}

	protected String tokenState(String token) {
		// The state is kept as JSON in the basic field of the token's hash; a missing field gives
		// null instead of an error.
		String value = (String) redis.opsForHash().get("lifecycle:user:token:info:" + token, "basic");
		return value == null ? null : JsonUtil.readValue(value, cn.lannolin.ucenter.domain.pojo.TokenInfo.class).getState();
	}
}
