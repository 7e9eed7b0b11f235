/*
 * Issues and resolves ticket-based logins, with all state kept in Redis. ticket() validates the
 * name, the access/secret key pair and the key's expiry, builds login and user info through
 * UserService, and generates a random ticket. It then writes three entries: user info keyed by
 * user id, login info keyed by ticket, and ticket info, which holds an allowed path pattern, also
 * keyed by ticket. getUserLoginInfo later reads the ticket from the request and checks that the
 * ticket entry exists and that its path pattern matches the current path. It then loads the login
 * info and the cached user info, rebuilding the user info when it is absent. The key formats used
 * by writers and readers must stay identical, or lookups silently miss.
 */
package com.cyrelix.ucenter.service.impl;

import cn.hutool.core.util.RandomUtil;
import cn.lannolin.ucenter.accessor.impl.LoginInfo;
import cn.lannolin.ucenter.accessor.impl.UserInfo;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.domain.dto.TicketLoginDTO;
import cn.lannolin.ucenter.domain.pojo.TicketInfo;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.exception.UserNotLoginException;
import cn.lannolin.ucenter.service.UCenterExtensionService;
import cn.lannolin.ucenter.utils.JsonUtil;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.model.UsersIamConfig;
import com.cyrelix.ucenter.service.UserIamConfigService;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

@Service
public class UCenterServerExtensionServiceImpl implements UCenterExtensionService {
	private static Logger logger = LoggerFactory.getLogger(UCenterServerExtensionServiceImpl.class);
	/**
	 * One shared generator for all ticket codes; SecureRandom can be used from many threads at
	 * once.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	@Autowired
	private RedisTemplate<String, String > redisTemplate;
	@Autowired
	private UserService userService;
	@Autowired
	private UserIamConfigService userIamConfigService;
	@Autowired
	private RedissonClient redissonClient;

	@Override
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public UserLoginInfo getUserLoginInfo() {
		checkUserLoginInfo();
		// 从请求头获取ticket
		String ticket = UCenterServerUtil.getTicket();
		// 根据ticket获取登录信息
		Object loginInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:basic:%s", ticket), "basic");
		LoginInfo loginInfo = JsonUtil.readValue(Objects.toString(loginInfoValue), LoginInfo.class);
		if (StringUtils.isEmpty(loginInfoValue)) {
			UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
		}
		// 获取用户信息
		String userInfoValue = redisTemplate.opsForValue().get(String.format("lifecycle:user:info:basic:%s", loginInfo.getUserId()));
		UserInfo userInfo = null;
		// A missing user-info entry, for example after a manual cache flush, is rebuilt from
		// UserService and handed back for caching instead of failing the request.
		if (StringUtils.isEmpty(userInfoValue)) {
			userInfo = userService.generateUserInfo(loginInfo.getUserId());
			userService.putUserInfoCacheNotExist(userInfo);
		} else {
			userInfo = JsonUtil.readValue(userInfoValue, UserInfo.class);
		}
		UserLoginInfo userLoginInfo = new UserLoginInfo();
		userLoginInfo.setLoginInfo(loginInfo);
		userLoginInfo.setUserInfo(userInfo);
		return userLoginInfo;
	}

	@Override
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public UserLoginInfo getUserLoginInfoNoCheck() {
		try {
			UserLoginInfo userLoginInfo = this.getUserLoginInfo();
			return userLoginInfo;
		} catch (UserNotLoginException e) {
			// 直接忽略
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public TicketInfo ticket(TicketLoginDTO ticketLoginDTO) {
		UserAgent userAgent = UCenterServerUtil.getUserAgent();
		this.authenticate(userAgent, ticketLoginDTO);
		// 构造登录信息
		UserLoginInfo userLoginInfo = this.generateUserLoginInfo(ticketLoginDTO, userAgent);
		// 构造登录所需要的数据，生成用户ticket
		String ticket = String.join("-", "ticket", randomTicketCode(25));
		TicketInfo ticketInfo = new TicketInfo();
		ticketInfo.setTicket(ticket);
		ticketInfo.setPath(ticketLoginDTO.getPath());
		// 存储登录信息
		this.putUserInfoCacheNotExist(userLoginInfo.getUserInfo());
		// Login info and ticket info are both keyed by this ticket and share one timeout, so they
		// expire together.
		this.putLoginInfoCache(ticket, userLoginInfo.getLoginInfo());
		this.putTicketInfoCache(ticketInfo);
		logger.info(
				"login success by ticket: user id: " + userLoginInfo.getUserInfo().getId() + "; login id: " + userLoginInfo.getLoginInfo().getId());
		return ticketInfo;
	}

	// 使用安全随机数生成大写字母和数字组成的ticket随机部分
	private static String randomTicketCode(int length) {
		String baseChars = RandomUtil.BASE_CHAR_NUMBER.toUpperCase();
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(baseChars.charAt(SECURE_RANDOM.nextInt(baseChars.length())));
		}
		return builder.toString();
	}

	/**
	 * The hash must be written before expire is set, because an expiry on a key that does not yet
	 * exist has no effect. The timeout property is re-read on each call, defaults to 600 seconds,
	 * and throws NumberFormatException from Long.parseLong if it is not numeric.
	 */
	private void putTicketInfoCache(TicketInfo ticketInfo) {
		redisTemplate.opsForHash().put(String.format("lifecycle:user:ticket:info:%s", ticketInfo.getTicket()), "basic",
		        JsonUtil.writeValueAsString(ticketInfo));
		redisTemplate.expire(String.format("lifecycle:user:ticket:info:%s", ticketInfo.getTicket()),
		        Long.parseLong(ConfigManager.getProperty("lifecycle.user.ticket.timeout", "600")), TimeUnit.SECONDS);
	}

	/**
	 * Uses the same timeout property as the ticket entry, so with the default both entries vanish
	 * 600 seconds after login.
	 */
	private void putLoginInfoCache(String ticket, LoginInfo loginInfo) {
		redisTemplate.opsForHash().put(String.format("lifecycle:user:login:info:basic:%s", ticket), "basic", JsonUtil.writeValueAsString(loginInfo));
		redisTemplate.expire(String.format("lifecycle:user:login:info:basic:%s", ticket), Long.parseLong(ConfigManager.getProperty("lifecycle.user.ticket.timeout", "600")), TimeUnit.SECONDS);
	}

	/**
	 * The user-info key has no expiry set here and is keyed by user id, so every ticket of the
	 * same user shares one entry.
	 */
	private void putUserInfoCacheNotExist(UserInfo userInfo) {
		boolean result = redisTemplate.hasKey(String.format("lifecycle:user:info:basic:%s", userInfo.getId()));
		if (!result) {
			this.putUserInfoCache(userInfo);
		}
	}

	/**
	 * Waits up to 10 seconds for the lock. If it is not acquired, or the wait is interrupted, the
	 * write is skipped and no error reaches the caller. The unlock runs only when the lock was
	 * acquired, because Redisson throws when a thread releases a lock it does not hold.
	 */
	private void putUserInfoCache(UserInfo userInfo) {
		Lock lock = redissonClient.getLock(String.format("lifecycle:lock:user:info:%s", userInfo.getId()));
		boolean flag = false;
		try {
			flag = lock.tryLock(10, TimeUnit.SECONDS);
			if (flag) {
				redisTemplate.opsForValue().set(String.format("lifecycle:user:info:basic:%s", userInfo.getId()), JsonUtil.writeValueAsString(userInfo));
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (flag) {
				lock.unlock();
			}
		}
	}

	/**
	 * Sets the login type to NO_PASSWORD whatever generateLoginInfo set, and builds user info
	 * fresh from UserService instead of reading the cache.
	 */
	private UserLoginInfo generateUserLoginInfo(TicketLoginDTO ticketLoginDTO, UserAgent userAgent) {
		// 获取登录信息
		LoginInfo loginInfo = userService.generateLoginInfo(ticketLoginDTO.getName(), userAgent);
		loginInfo.setLoginType(LoginEnum.NO_PASSWORD);
		// 获取用户信息
		UserInfo userInfo = userService.generateUserInfo(loginInfo.getUserId());
		userService.putUserInfoCacheNotExist(userInfo);
		UserLoginInfo userLoginInfo = new UserLoginInfo();
		userLoginInfo.setLoginInfo(loginInfo);
		userLoginInfo.setUserInfo(userInfo);
		return userLoginInfo;
	}

	/**
	 * Checks run in this order: fields, user existence, key-pair lookup, expiry. An unknown key
	 * pair and an expired one both raise code 000036, so the two cases look the same to the
	 * client. A null expiration never expires. The comparison is strict, so with an expiration at
	 * exactly the current millisecond the key still passes.
	 */
	private void authenticate(UserAgent userAgent, TicketLoginDTO ticketLoginDTO) {
		// 基础参数校验
		this.checkParams(ticketLoginDTO);
		// 验证用户是否存在
		userService.checkUserExist(ticketLoginDTO.getName());
		// 获取访问密钥和认证密钥
		UsersIamConfig usersIamConfig = userIamConfigService.selectByAccessKeyAndSecretKey(ticketLoginDTO.getAccessKey(), ticketLoginDTO.getSecretKey());
		if (Objects.isNull(usersIamConfig)) {
			logger.error("user iam config not found, access key: " + ticketLoginDTO.getAccessKey());
			UCenterException.throwException("000036", UCenterServerUtil.translate("000036"));
		}
		if (Objects.nonNull(usersIamConfig.getExpiration())) {
			Date now = new Date();
			if (now.getTime() > usersIamConfig.getExpiration().getTime()) {
				logger.error("user iam config access key: " + ticketLoginDTO.getAccessKey() + " expired");
				UCenterException.throwException("000036", UCenterServerUtil.translate("000036"));
			}
		}
	}

	/**
	 * Checks the fields in a fixed order, and the first empty one decides the error code: name
	 * 000007, access key 000037, secret key 000038, path 000041.
	 */
	private void checkParams(TicketLoginDTO ticketLoginDTO) {
		if (StringUtils.isEmpty(ticketLoginDTO.getName())) {
			UCenterException.throwException("000007", UCenterServerUtil.translate("000007"));
		}
		if (StringUtils.isEmpty(ticketLoginDTO.getAccessKey())) {
			UCenterException.throwException("000037", UCenterServerUtil.translate("000037"));
		}
		if (StringUtils.isEmpty(ticketLoginDTO.getSecretKey())) {
			UCenterException.throwException("000038", UCenterServerUtil.translate("000038"));
		}
		if (StringUtils.isEmpty(ticketLoginDTO.getPath())) {
			UCenterException.throwException("000041", UCenterServerUtil.translate("000041"));
		}
	}

	/**
	 * Prefers the path that an interceptor stored as the "path" request attribute, and reads it
	 * from the request only when that attribute is empty.
	 */
	private void checkUserLoginInfo() {
		// 从请求头获取ticket
		String ticket = UCenterServerUtil.getTicket();
		// 尝试从拦截器中获取路径
		String path = UCenterServerUtil.getAttribute("path");
		if (StringUtils.isEmpty(path)) {
			// 从request中获取
			path = UCenterServerUtil.getRequestPath();
		}
		// 读取ticket信息
		if (StringUtils.isEmpty(ticket)) {
			UserNotLoginException.throwException("000005",
					UCenterServerUtil.translate("000005"));
		}
		Object ticketInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:ticket:info:%s", ticket), "basic");
		if (StringUtils.isEmpty(ticketInfoValue)) {
			UserNotLoginException.throwException("000005",
					UCenterServerUtil.translate("000005"));
		}
		TicketInfo ticketInfo = JsonUtil.readValue(Objects.toString(ticketInfoValue), TicketInfo.class);
		AntPathMatcher antPathMatcher = new AntPathMatcher();
		if (!antPathMatcher.match(ticketInfo.getPath(), path)) {
			UCenterException.throwException("000042",
					UCenterServerUtil.translate("000042"));
		}
		// 读取登录信息
		Object loginInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:basic:%s", ticket), "basic");
		if (StringUtils.isEmpty(loginInfoValue)) {
			UserNotLoginException.throwException("000005",
					UCenterServerUtil.translate("000005"));
		}
	}
}
