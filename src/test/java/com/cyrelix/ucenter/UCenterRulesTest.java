/*
 * Checks the user-centre rules against the live services and Redis: when a token is refreshed, how
 * long the old one lasts afterwards, how many refreshes are allowed, how logins kick each other,
 * and what each password validator refuses. The token tests create their own user and shorten the
 * TTL of the token's basic Redis key to steer the service. They then bind the request again so
 * that baseService judges the token as the filter would, and each deletes its user in finally.
 * Settings changed through config are restored after each test by the support class.
 */
package com.cyrelix.ucenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.PasswordValidatorEnum;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.exception.UserNotLoginException;

import com.cyrelix.ucenter.factory.PasswordValidatorFactory;
import com.cyrelix.ucenter.validator.PasswordValidator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The rules the user-centre jobs rest on: token lifetime, refresh and grace; the kick policy; the
 * password validators.
 */
class UCenterRulesTest extends UCenterTestSupport {

	/**
	 * Runs the call, requires it to throw UCenterException and returns the error code, so the
	 * validator tests can compare codes as plain strings.
	 */
	private static String code(Executable executable) {
		return assertThrows(UCenterException.class, executable).getCode();
	}

	/**
	 * The Redis key of a token's basic login info; its TTL is the remaining lifetime that the
	 * refresh rule looks at.
	 */
	private String basicKey(String token) {
		return "lifecycle:user:login:info:basic:" + token;
	}

	@Test
	void tokenIsRefreshedOnlyInTheLastShareOfItsLifetime() {
		createUser(96101, "uc_r_ratio", "Pass1234", "13900096101", null);
		try {
			String token = login("uc_r_ratio", "Pass1234").getToken();
			// A fresh login starts near the full 86400 s; the bound of 86000 leaves room for the
			// seconds that pass during the test.
			assertTrue(redis.getExpire(basicKey(token)) > 86000);
			// more than a quarter of 86400 s left: same token
			redis.expire(basicKey(token), 21700, TimeUnit.SECONDS);
			// Binding again is needed for the changed TTL to be seen; 21700 s is above 86400 / 4 =
			// 21600.
			bind(token);
			assertEquals(token, baseService.getUserLoginInfo().getToken());
			// at or below a quarter: a new token of the full lifetime
			redis.expire(basicKey(token), 21600, TimeUnit.SECONDS);
			// 21600 is exactly the quarter, so getUserLoginInfo now hands back a new token for the
			// bound request.
			bind(token);
			String newToken = baseService.getUserLoginInfo().getToken();
			assertNotEquals(token, newToken);
			// The new token's key gets a full lifetime, not what was left of the old one.
			assertTrue(redis.getExpire(basicKey(newToken)) > 86000);
		} finally {
			deleteUser(96101);
		}
	}

	@Test
	void oldTokenKeepsWorkingForTheGraceTimeAndLeadsToTheNewOne() {
		createUser(96102, "uc_r_grace", "Pass1234", "13900096102", null);
		try {
			String token = login("uc_r_grace", "Pass1234").getToken();
			// 10 s left is far under the quarter, so the next bind brings a refresh.
			redis.expire(basicKey(token), 10, TimeUnit.SECONDS);
			bind(token);
			String newToken = baseService.getUserLoginInfo().getToken();
			// After the refresh the old key still has a TTL above 0 and at most 300 s; this is the
			// grace window in which it keeps answering.
			long grace = redis.getExpire(basicKey(token));
			assertTrue(grace > 0 && grace <= 300, "grace " + grace);
			// a request still carrying the old token is served with the current one, no third token
			bind(token);
			assertEquals(newToken, baseService.getUserLoginInfo().getToken());
			// once the old keys are gone the old token is logged out
			redis.delete(basicKey(token));
			bind(token);
			assertThrows(UserNotLoginException.class, () -> baseService.getUserLoginInfo());
		} finally {
			deleteUser(96102);
		}
	}

	@Test
	void refreshStopsAfterTheMaximumCount() {
		createUser(96103, "uc_r_max", "Pass1234", "13900096103", null);
		// Allows only one refresh; config keeps the earlier value so that it can be restored after
		// the test.
		config("lifecycle.user.refresh.token.max.count", "1");
		try {
			UserLoginInfo info = login("uc_r_max", "Pass1234");
			// The first refresh uses the refresh token from the login and gives a different token.
			String second = baseService.refreshToken(info.getToken(), info.getLoginInfo().getRefreshToken()).getToken();
			assertNotEquals(info.getToken(), second);
			// With the one allowed refresh used up, refreshing again with the same refresh token
			// returns the current token unchanged.
			assertEquals(second, baseService.refreshToken(second, info.getLoginInfo().getRefreshToken()).getToken());
			// A refresh token the service never issued is refused as not logged in.
			assertThrows(UserNotLoginException.class, () -> baseService.refreshToken(second, "refresh-unknown"));
		} finally {
			deleteUser(96103);
		}
	}

	@Test
	void kickPolicyCountsPcAndMobileApartAndNoneKicksNobody() {
		createUser(96104, "uc_r_kick", "Pass1234", "13900096104", null);
		try {
			// strategy none: both logins live, no online list
			String a = login("uc_r_kick", "Pass1234").getToken();
			String b = login("uc_r_kick", "Pass1234").getToken();
			assertEquals(LIVING, tokenState(a));
			// The list is asked for with b, the latest login, to show that no list is kept under
			// this strategy.
			assertTrue(baseService.getOnlineList(b).isEmpty());

			// From here the logins are tracked; tokens a and b never appear in the online list
			// below.
			config("lifecycle.user.login.kick.strategy", "kick");
			String pc = login("uc_r_kick", "Pass1234").getToken();
			// The MOBILE User-Agent makes this a mobile login, so it does not kick the pc token.
			String mobile = login("uc_r_kick", "Pass1234", MOBILE).getToken();
			assertEquals(LIVING, tokenState(pc));
			// Asked with the mobile token, the list holds both tokens, with pc first.
			assertEquals(List.of(pc, mobile), baseService.getOnlineList(mobile));
			// a second pc login kicks the first pc one only
			String pc2 = login("uc_r_kick", "Pass1234").getToken();
			// The kicked token stays in Redis with its state turned to KICK; its keys are not
			// removed.
			assertEquals(KICK, tokenState(pc));
			assertEquals(LIVING, tokenState(mobile));
			// pc2 comes first although it logged in after mobile, so it takes the pc place in the
			// list.
			assertEquals(List.of(pc2, mobile), baseService.getOnlineList(pc2));
		} finally {
			deleteUser(96104);
		}
	}

	@Test
	void lengthValidatorChecksEmptyChineseAndTheLimits() {
		// The LENGTH validator comes from the factory; each call here passes the zh_CN language
		// with the password.
		PasswordValidator validator = PasswordValidatorFactory.getPasswordValidator(PasswordValidatorEnum.LENGTH);
		assertEquals("000008", code(() -> validator.validate("zh_CN", "")));
		// Chinese characters, and in the next line the full-width comma U+FF0C, both give 000030.
		assertEquals("000030", code(() -> validator.validate("zh_CN", "abc密码123")));
		assertEquals("000030", code(() -> validator.validate("zh_CN", "abc\uff0c1234")));
		// Five characters give 000028 and 25 give 000029, while six pass, so the default limits
		// lie between these.
		assertEquals("000028", code(() -> validator.validate("zh_CN", "a1b2c")));
		assertEquals("000029", code(() -> validator.validate("zh_CN", "a".repeat(25))));
		validator.validate("zh_CN", "abcdef");
		// Raising the minimum to 8 makes the same six-character password fail with 000028, so the
		// validator reads the setting at the time of the call.
		config("lifecycle.user.password.min.length", "8");
		assertEquals("000028", code(() -> validator.validate("zh_CN", "abcdef")));
	}

	@Test
	void numberLetterValidatorsWantDigitsAndLetters() {
		PasswordValidator numberLetter = PasswordValidatorFactory.getPasswordValidator(PasswordValidatorEnum.NUMBER_LETTER);
		// Letters alone give 000031 and digits alone give 000032; a mix of both passes.
		assertEquals("000031", code(() -> numberLetter.validate("zh_CN", "abcdefg")));
		assertEquals("000032", code(() -> numberLetter.validate("zh_CN", "1234567")));
		numberLetter.validate("zh_CN", "abc1234");
		PasswordValidator sensitive = PasswordValidatorFactory.getPasswordValidator(PasswordValidatorEnum.NUMBER_LETTER_SENSITIVE);
		// The case-sensitive variant also needs an upper-case letter: all lower case gives 000033,
		// while Abc1234 passes.
		assertEquals("000033", code(() -> sensitive.validate("zh_CN", "abc1234")));
		sensitive.validate("zh_CN", "Abc1234");
	}

	@Test
	void customValidatorRefusesWhatThePatternMatches() {
		PasswordValidator custom = PasswordValidatorFactory.getPasswordValidator(PasswordValidatorEnum.parse("custom"));
		// With no pattern set, the custom validator accepts password1.
		custom.validate("zh_CN", "password1");
		config("lifecycle.user.password.validator.pattern", "(?i)password");
		// The pattern names what to refuse: (?i)password matches myPassword1 and gives 000044,
		// while s3cret-word has no match and passes.
		assertEquals("000044", code(() -> custom.validate("zh_CN", "myPassword1")));
		custom.validate("zh_CN", "s3cret-word");
	}
}
