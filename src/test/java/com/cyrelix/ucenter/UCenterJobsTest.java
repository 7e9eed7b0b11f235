/*
 * Exercises the user centre's jobs as the program runs them: password, captcha, ticket, WeChat and
 * SAML logins, token refresh, logout and kicking, languages, menus, the online list and the
 * password expiry task. Tests that need a user make one with its own id in the 960xx range and
 * delete it in finally. Most calls go to service beans after bind. throughFilters instead runs a
 * body behind the registered filter instances on mock request objects. The token refresh and SAML
 * tests send real HTTP to the local port.
 */
package com.cyrelix.ucenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lannolin.autoconfigure.support.MailSupport;
import cn.lannolin.autoconfigure.support.SmsSupport;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.domain.dto.TicketLoginDTO;
import cn.lannolin.ucenter.domain.dto.UserLanguageDTO;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.domain.dto.UserPasswordDTO;
import cn.lannolin.ucenter.domain.pojo.TicketInfo;
import cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature;
import cn.lannolin.ucenter.domain.vo.UserImageCaptchaVO;
import cn.lannolin.ucenter.domain.vo.UserLanguageVO;
import cn.lannolin.ucenter.domain.vo.UserLoginDisplayVO;
import cn.lannolin.ucenter.domain.vo.UserMenuVO;
import cn.lannolin.ucenter.domain.vo.UserQrCodeVO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.exception.UserNotLoginException;
import cn.lannolin.ucenter.manager.UserManager;
import cn.lannolin.ucenter.service.UCenterExtensionService;
import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.standin.saml.SamlIdpStandIn;
import com.cyrelix.standin.wechat.WechatApiStandIn;
import com.cyrelix.ucenter.task.UserPwdExpireTask;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The jobs of the user centre, each called as its callers call it: the service beans of the started
 * program, the filters as the program registers them, and /saml/SSO over HTTP.
 */
class UCenterJobsTest extends UCenterTestSupport {

	@LocalServerPort
	private int port;

	@Autowired
	private UCenterExtensionService extensionService;

	@Autowired
	private SmsSupport smsSupport;

	@Autowired
	private MailSupport mailSupport;

	@Autowired
	private UserPwdExpireTask userPwdExpireTask;

	/**
	 * The program's shared RestTemplate; the WeChat test adds an interceptor to it and removes it
	 * in finally.
	 */
	@Autowired
	private RestTemplate restTemplate;

	/**
	 * The filter instances the program registers, taken from their registration beans so that the
	 * chain runs the same objects.
	 */
	@Autowired
	@Qualifier("uCenterServerFilterRegistrationBean")
	private FilterRegistrationBean<Filter> uCenterFilter;

	@Autowired
	@Qualifier("customerHttpSessionFilterRegistrationBean")
	private FilterRegistrationBean<Filter> sessionFilter;

	/**
	 * Redirects are not followed, so the 302 of /saml/SSO and its Location header stay readable.
	 */
	private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * Runs body behind the program's own filters (user centre, then the portal session when session
	 * is true), as a request of the given path would run.
	 */
	private void throughFilters(MockHttpServletRequest request, boolean session, Runnable body) throws Exception {
		// The last link of the chain: the body runs only when the filters pass the request on.
		HttpServlet servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				body.run();
			}
		};
		// The user centre filter always runs first; the portal session filter follows it only when
		// session is true.
		MockFilterChain chain = session ? new MockFilterChain(servlet, uCenterFilter.getFilter(), sessionFilter.getFilter())
				: new MockFilterChain(servlet, uCenterFilter.getFilter());
		// a new request: the filter binds it for the services
		RequestContextHolder.resetRequestAttributes();
		// The mock response is dropped; tests read what the body saw.
		chain.doFilter(request, new MockHttpServletResponse());
	}

	@Test
	void passwordLoginAcceptsTheRightPasswordOnly() {
		createUser(96001, "uc_t_login", "Pass1234", "13900096001", null);
		try {
			UserLoginInfo info = login("uc_t_login", "Pass1234");
			assertEquals(96001L, info.getUserId());
			assertEquals(LIVING, tokenState(info.getToken()));
			// A wrong password gives code 000006.
			UCenterException wrong = assertThrows(UCenterException.class, () -> login("uc_t_login", "Wrong999"));
			assertEquals("000006", wrong.getCode());
		} finally {
			deleteUser(96001);
		}
	}

	@Test
	void filterChecksTheTokenAndAnswersTheRefreshedOne() throws Exception {
		createUser(96002, "uc_t_filter", "Pass1234", "13900096002", null);
		try {
			String token = login("uc_t_filter", "Pass1234").getToken();
			// Any path behind the filter serves here; a token with most of its lifetime left gets
			// no token header back.
			HttpRequest living = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/favicon.ico")).header("token", token).build();
			assertNull(http.send(living, HttpResponse.BodyHandlers.discarding()).headers().firstValue("token").orElse(null));

			// a quarter of the lifetime left: the filter refreshes and answers the new token
			redis.expire("lifecycle:user:login:info:basic:" + token, 600, TimeUnit.SECONDS);
			// The same request, sent again, now gets a new token in the response header.
			String newToken = http.send(living, HttpResponse.BodyHandlers.discarding()).headers().firstValue("token").orElse(null);
			assertNotNull(newToken);
			assertNotEquals(token, newToken);
			bind(newToken);
			// The new token is a full login of the same user.
			assertEquals(96002L, baseService.getUserLoginInfo().getUserId());
			// The old token's login key is not deleted but cut to at most 300 seconds.
			assertTrue(redis.getExpire("lifecycle:user:login:info:basic:" + token) <= 300);
		} finally {
			deleteUser(96002);
		}
	}

	@Test
	void logoutMarksTheTokenDying() {
		createUser(96003, "uc_t_logout", "Pass1234", "13900096003", null);
		try {
			String token = login("uc_t_logout", "Pass1234").getToken();
			bind(token);
			// logout answers true and marks the token DYING, with its token key cut to at most 300
			// seconds; after that, the bound request is no longer logged in.
			assertTrue(baseService.logout());
			assertEquals(DYING, tokenState(token));
			assertTrue(redis.getExpire("lifecycle:user:token:info:" + token) <= 300);
			assertThrows(UserNotLoginException.class, () -> baseService.checkUserLoginInfo());
		} finally {
			deleteUser(96003);
		}
	}

	@Test
	void kickStrategyKicksTheOlderToken() {
		createUser(96004, "uc_t_kick", "Pass1234", "13900096004", null);
		config("lifecycle.user.login.kick.strategy", "kick");
		try {
			String first = login("uc_t_kick", "Pass1234").getToken();
			String second = login("uc_t_kick", "Pass1234").getToken();
			// With the kick strategy, the second login of the same user marks the first token
			// KICK, so only the second token passes the check.
			assertEquals(KICK, tokenState(first));
			bind(first);
			assertThrows(UserNotLoginException.class, () -> baseService.checkUserLoginInfo());
			bind(second);
			baseService.checkUserLoginInfo();
		} finally {
			deleteUser(96004);
		}
	}

	@Test
	void passwordIsModifiedWithThePhoneCaptcha() {
		createUser(96005, "uc_t_phone", "Pass1234", "13900096005", null);
		try {
			bind(null);
			String sign = configurationService.getPhoneCaptcha("13900096005", "zh_CN").getSign();
			// The captcha is the first parameter of the last SMS recorded by SmsSupport.
			String captcha = smsSupport.getSent().get(smsSupport.getSent().size() - 1).getParams()[0];
			UserPasswordDTO dto = new UserPasswordDTO();
			dto.setType("phone_captcha");
			dto.setSign(sign);
			dto.setCaptcha(captcha);
			// The new password goes in encrypted, as a client sends it.
			dto.setPassword(encrypt("NewPass99"));
			dto.setLanguage("zh_CN");
			baseService.modifyPassword(dto);
			// Logging in with the new password proves the change.
			assertEquals(96005L, login("uc_t_phone", "NewPass99").getUserId());
			// the captcha is used once
			assertEquals("000010", assertThrows(UCenterException.class, () -> baseService.modifyPassword(dto)).getCode());
		} finally {
			deleteUser(96005);
		}
	}

	@Test
	void passwordIsModifiedWithTheMailCaptcha() {
		createUser(96006, "uc_t_mail", "Pass1234", "13900096006", "uc_t_mail@example.com");
		try {
			bind(null);
			String sign = configurationService.getMailCaptcha("uc_t_mail@example.com", "zh_CN").getSign();
			// The mail captcha is read from redis under the sign, and the last mail must contain
			// it.
			String captcha = JsonUtil.readValue(redis.opsForValue().get("lifecycle:user:captcha:mail:" + sign), UserCaptchaSignature.class).getCaptcha();
			assertTrue(mailSupport.getSent().get(mailSupport.getSent().size() - 1).getContent().contains(captcha));
			UserPasswordDTO dto = new UserPasswordDTO();
			dto.setType("mail_captcha");
			dto.setSign(sign);
			dto.setCaptcha(captcha);
			dto.setPassword(encrypt("MailPass77"));
			baseService.modifyPassword(dto);
			assertEquals(96006L, login("uc_t_mail", "MailPass77").getUserId());
		} finally {
			deleteUser(96006);
		}
	}

	@Test
	void languagesAreListedAndSwitched() {
		createUser(96007, "uc_t_lang", "Pass1234", "13900096007", null);
		try {
			String token = login("uc_t_lang", "Pass1234").getToken();
			bind(token);
			List<UserLanguageVO> languages = baseService.getLanguageList();
			// zh_CN is the flagged language of a new user.
			assertEquals("zh_CN", languages.stream().filter(UserLanguageVO::isFlag).findFirst().get().getLocaleKey());
			UserLanguageVO english = languages.stream().filter(l -> "en_US".equals(l.getLocaleKey())).findFirst().get();
			UserLanguageDTO dto = new UserLanguageDTO();
			dto.setId(english.getId());
			baseService.switchLanguage(dto);
			// The token is bound again, so UserManager reads the login info after the switch.
			bind(token);
			assertEquals("en_US", UserManager.getUserLoginInfo().getLanguage());
			// Every flagged language is now en_US.
			assertTrue(baseService.getLanguageList().stream().filter(UserLanguageVO::isFlag).allMatch(l -> "en_US".equals(l.getLocaleKey())));
		} finally {
			deleteUser(96007);
		}
	}

	@Test
	void onlineListNamesTheLivingTokensOfTheUser() {
		createUser(96008, "uc_t_online", "Pass1234", "13900096008", null);
		config("lifecycle.user.login.kick.strategy", "kick");
		// With two PC sessions allowed, both tokens stay online, listed in login order.
		config("lifecycle.user.online.pc.limit", "2");
		try {
			String first = login("uc_t_online", "Pass1234").getToken();
			String second = login("uc_t_online", "Pass1234").getToken();
			assertEquals(List.of(first, second), baseService.getOnlineList(second));
			// An unknown token gives an empty list, not an error.
			assertTrue(baseService.getOnlineList("no-such-token").isEmpty());
		} finally {
			deleteUser(96008);
		}
	}

	@Test
	void ticketOfAnAccessKeyLogsInOnItsPathOnly() throws Exception {
		createUser(96009, "uc_t_ticket", "Pass1234", "13900096009", null);
		// Removes any row with this id so the insert below cannot clash with it.
		jdbc().update("DELETE FROM USERS_IAM_CONFIG WHERE ID = ?", 96009);
		jdbc().update("INSERT INTO USERS_IAM_CONFIG (ID, USER_ID, ACCESS_KEY, SECRET_KEY, ISACTIVE) VALUES (?, ?, ?, ?, 'Y')",
				96009, 96009, "uc-t-ak-96009", "uc-t-sk-96009");
		try {
			bind(null);
			TicketLoginDTO dto = new TicketLoginDTO();
			dto.setName("uc_t_ticket");
			dto.setAccessKey("uc-t-ak-96009");
			dto.setSecretKey("uc-t-sk-96009");
			// The ticket is limited to paths matching this pattern.
			dto.setPath("/api/report/**");
			TicketInfo ticket = extensionService.ticket(dto);

			AtomicReference<UserLoginInfo> seen = new AtomicReference<>();
			MockHttpServletRequest onPath = new MockHttpServletRequest("GET", "/api/report/list");
			// MockHttpServletRequest leaves the servlet path empty unless it is set, so it is set
			// to the request path.
			onPath.setServletPath("/api/report/list");
			onPath.addHeader("ticket", ticket.getTicket());
			throughFilters(onPath, false, () -> seen.set(UserManager.getUserLoginInfo()));
			// On the ticket's path, the filter logs the ticket's user in for the body.
			assertEquals(96009L, seen.get().getUserId());

			MockHttpServletRequest offPath = new MockHttpServletRequest("GET", "/api/users/list");
			offPath.setServletPath("/api/users/list");
			offPath.addHeader("ticket", ticket.getTicket());
			throughFilters(offPath, false, () -> seen.set(UserManager.getUserLoginInfo()));
			// Off the path, the body still runs but sees no login, so seen is overwritten with
			// null rather than left at the earlier user.
			assertNull(seen.get());

			dto.setSecretKey("wrong");
			// The same DTO with a wrong secret key is refused with 000036.
			assertEquals("000036", assertThrows(UCenterException.class, () -> extensionService.ticket(dto)).getCode());
		} finally {
			jdbc().update("DELETE FROM USERS_IAM_CONFIG WHERE ID = ?", 96009);
			deleteUser(96009);
		}
	}

	@Test
	void loginPageConfigListsTheEnabledLoginWays() {
		config("lifecycle.user.login.wechat.enable", "false");
		// With WeChat login off, only password login is listed.
		List<String> types = configurationService.getLoginConfig("zh_CN").getLoginList().stream().map(UserLoginDisplayVO::getType)
				.collect(Collectors.toList());
		assertEquals(List.of("password"), types);
		config("lifecycle.user.login.wechat.enable", "true");
		types = configurationService.getLoginConfig("zh_CN").getLoginList().stream().map(UserLoginDisplayVO::getType)
				.collect(Collectors.toList());
		// Once switched on, the WeChat QR code is listed beside password login.
		assertTrue(types.contains("password") && types.contains("wechat_qrcode"), types.toString());
	}

	@Test
	void menuOfTheRootUserIsTheTreeUnderTheCode() throws Exception {
		bind(null);
		// A portal token for root, not a user centre login; the chain below includes the session
		// filter for it.
		String token = WebUtils.createToken("root");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/menu");
		request.setServletPath("/menu");
		request.addHeader("token", token);
		request.addHeader("schema", "main");
		List<UserMenuVO> menu = new ArrayList<>();
		throughFilters(request, true, () -> menu.addAll(configurationService.getUserMenu("main")));
		List<String> codes = menu.stream().map(UserMenuVO::getCode).collect(Collectors.toList());
		assertTrue(codes.containsAll(List.of("home", "system")), codes.toString());
		UserMenuVO system = menu.stream().filter(m -> "system".equals(m.getCode())).findFirst().get();
		// users is the first child of system.
		assertEquals("users", system.getChildren().get(0).getCode());
	}

	@Test
	void imageCaptchaIsDrawnAndUsedOnce() {
		createUser(96010, "uc_t_captcha", "Pass1234", "13900096010", null);
		try {
			bind(null);
			UserImageCaptchaVO captcha = configurationService.getImageCaptcha();
			assertTrue(captcha.getUrl().startsWith("data:image/png;base64,"));
			UserLoginDTO dto = new UserLoginDTO();
			dto.setType("password");
			dto.setValue("uc_t_captcha");
			dto.setPassword(encrypt("Pass1234"));
			dto.setSign(captcha.getSign());
			// captchaOf reads the drawn code, which is sent in lower case, and the login still
			// passes.
			dto.setCaptcha(captchaOf(captcha).toLowerCase());
			assertEquals(96010L, baseService.login(dto).getUserId());
			// The same sign and captcha a second time give 000010, because the captcha is used up.
			assertEquals("000010", assertThrows(UCenterException.class, () -> baseService.login(dto)).getCode());
		} finally {
			deleteUser(96010);
		}
	}

	@Test
	void wechatQrCodeLoginAgainstTheStandIn() throws Exception {
		createUser(96011, "uc_t_wechat", "Pass1234", "13900096011", null);
		config("lifecycle.user.login.wechat.enable", "true");
		config("lifecycle.user.login.phone.support", "true");
		WechatApiStandIn standIn = new WechatApiStandIn();
		standIn.start(0);
		// the program sends WeChat's calls to standin.wechat.api-url; this test's stand-in has a free port
		ClientHttpRequestInterceptor toStandIn = (request, body, execution) -> execution.execute(
				new org.springframework.http.client.support.HttpRequestWrapper(request) {
					@Override
					public URI getURI() {
						// Keeps the scheme, host and path of each outgoing request and swaps only
						// the port for WechatApiStandIn's; build(true) takes the URI as already
						// encoded, so nothing is encoded twice.
						return UriComponentsBuilder.fromUri(request.getURI()).port(standIn.getPort()).build(true).toUri();
					}
				}, body);
		restTemplate.getInterceptors().add(toStandIn);
		redis.delete("lifecycle:user:wechat:token");
		try {
			bind(null);
			UserQrCodeVO qrCode = configurationService.getWechatQrCode();
			assertTrue(qrCode.getUrl().startsWith("data:image/jpeg;base64,"));
			// Before the scan, checkLogin for the sign answers null.
			assertNull(baseService.checkLogin("wechat_qrcode", qrCode.getSign()));

			// the mini program scans the code and sends its phone-number code
			UserLoginDTO scan = new UserLoginDTO();
			scan.setType("wechat_qrcode");
			scan.setValue("phone-13900096011");
			scan.setSign(qrCode.getSign());
			// The scan itself answers null; the login shows up on the next checkLogin with the
			// same sign.
			assertNull(baseService.login(scan));

			UserLoginInfo info = baseService.checkLogin("wechat_qrcode", qrCode.getSign());
			assertEquals(96011L, info.getUserId());
			assertEquals(LIVING, tokenState(info.getToken()));
			// A second check with the same sign throws, so the result is handed out only once.
			assertThrows(UCenterException.class, () -> baseService.checkLogin("wechat_qrcode", qrCode.getSign()));
		} finally {
			// The interceptor is removed so the shared RestTemplate is left as it was.
			restTemplate.getInterceptors().remove(toStandIn);
			redis.delete("lifecycle:user:wechat:token");
			standIn.stop();
			deleteUser(96011);
		}
	}

	@Test
	void samlResponseOfTheIdentityProviderLogsIn() throws Exception {
		createUser(96012, "uc_t_saml", "Pass1234", "13900096012", null);
		config("lifecycle.user.login.saml.enable", "true");
		try {
			// SamlIdpStandIn builds the SAMLResponse for the user, which is then form-encoded in
			// UTF-8.
			String form = "SAMLResponse=" + URLEncoder.encode(SamlIdpStandIn.response("http://127.0.0.1/saml/idp", "uc_t_saml"), StandardCharsets.UTF_8);
			HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/saml/SSO"))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
			HttpResponse<Void> response = http.send(post, HttpResponse.BodyHandlers.discarding());
			assertEquals(302, response.statusCode());
			String location = response.headers().firstValue("Location").orElse("");
			assertTrue(location.contains("/console/#/home?token="), location);
			// The token is everything after token=, so a Location ending in ?token=abc gives abc;
			// 6 is the length of token=.
			String token = location.substring(location.indexOf("token=") + 6);
			bind(token);
			assertEquals(96012L, baseService.getUserLoginInfo().getUserId());
			// The SAML login leaves a C_SYSLOG row with the user as operator, which is removed in
			// finally.
			assertFalse(jdbc().queryForList("SELECT ID FROM C_SYSLOG WHERE OPERATOR = 'uc_t_saml'").isEmpty());
		} finally {
			jdbc().update("DELETE FROM C_SYSLOG WHERE OPERATOR = 'uc_t_saml'");
			deleteUser(96012);
		}
	}

	@Test
	void passwordExpireTaskAsksForANewPassword() {
		createUser(96013, "uc_t_expire", "Pass1234", "13900096013", null);
		config("lifecycle.user.password.expire.date", "3650");
		try {
			// A last change 4000 days ago is past the 3650-day limit, so the task must mark
			// NEEDRESETPWD as Y.
			jdbc().update("UPDATE USERS SET LASTPWDMODIFIEDDATE = SYSDATE - 4000 WHERE ID = 96013");
			userPwdExpireTask.execute();
			assertEquals("Y", jdbc().queryForObject("SELECT NEEDRESETPWD FROM USERS WHERE ID = 96013", String.class));
		} finally {
			deleteUser(96013);
		}
	}
}
