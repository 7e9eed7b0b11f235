/*
 * Implements the user-center session service on Redis. A login lives in per-token hashes for token
 * state, login details and attributes, plus a cached user profile keyed by user id, and every
 * method reads or writes those keys. Authentication, post-login work, token refresh, kicking and
 * password changes go to strategy objects that factories pick by enum. This class checks tokens,
 * decides when a token is rotated and moves cache entries from the old token to the new one.
 * Logout and rotation shorten the TTL of the token hashes instead of deleting them, so an old
 * token still resolves for a short grace period.
 */
package com.cyrelix.ucenter.service.impl;

import cn.hutool.core.util.BooleanUtil;
import cn.lannolin.messaging.client.MessagingTemplate;
import cn.lannolin.messaging.manager.MessagingManager;
import cn.lannolin.ucenter.accessor.impl.LoginInfo;
import cn.lannolin.ucenter.accessor.impl.UserInfo;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.KickTokenEnum;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.constant.NotationCommandEnum;
import cn.lannolin.ucenter.constant.NotationEnum;
import cn.lannolin.ucenter.constant.PasswordModifyEnum;
import cn.lannolin.ucenter.constant.RefreshTokenEnum;
import cn.lannolin.ucenter.constant.TokenStateEnum;
import cn.lannolin.ucenter.domain.dto.NotationDTO;
import cn.lannolin.ucenter.domain.dto.UserLanguageDTO;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.domain.dto.UserNotationDTO;
import cn.lannolin.ucenter.domain.dto.UserPasswordDTO;
import cn.lannolin.ucenter.domain.pojo.NotationCommand;
import cn.lannolin.ucenter.domain.pojo.TokenInfo;
import cn.lannolin.ucenter.domain.pojo.UserAttr;
import cn.lannolin.ucenter.domain.vo.UserLanguageVO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.exception.UserNotLoginException;
import cn.lannolin.ucenter.manager.UserManager;
import cn.lannolin.ucenter.service.UCenterBaseService;
import cn.lannolin.ucenter.utils.JsonUtil;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.nea.core.control.web.SessionUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.ucenter.authentication.common.LoginAuthentication;
import com.cyrelix.ucenter.authentication.processor.LoginPostProcessor;
import com.cyrelix.ucenter.constant.UCenterServerConstant;
import com.cyrelix.ucenter.factory.KickTokenFactory;
import com.cyrelix.ucenter.factory.LoginAuthenticationFactory;
import com.cyrelix.ucenter.factory.LoginPostProcessorFactory;
import com.cyrelix.ucenter.factory.PasswordModifyHandlerFactory;
import com.cyrelix.ucenter.factory.RefreshTokenFactory;
import com.cyrelix.ucenter.handler.KickTokenHandler;
import com.cyrelix.ucenter.handler.PasswordModifyHandler;
import com.cyrelix.ucenter.handler.RefreshTokenHandler;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.mapper.BLanguageMapper;
import com.cyrelix.ucenter.model.BLanguage;
import com.cyrelix.ucenter.model.Users;
import com.cyrelix.ucenter.pojo.RefreshTokenResult;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.RedisUtil;
import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.wechat.service.pojo.WechatSceneObject;
import com.cyrelix.ucenter.wrapper.LogoutMessagingWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class UCenterServerBaseServiceImpl implements UCenterBaseService {
	
	private static final Logger logger = LoggerFactory.getLogger(UCenterServerBaseServiceImpl.class);

	/**
	 * String-keyed template used for every cache key in this class; hash fields such as "basic"
	 * hold JSON written and read through JsonUtil.
	 */
	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	@Resource
	private BLanguageMapper bLanguageMapper;

	/**
	 * Optional bean that may be absent from the context; logout calls it only when
	 * MessagingManager reports a messaging setup for the logout message type.
	 */
	@Autowired(required = false)
	private MessagingTemplate messagingTemplate;

	@Autowired
	private UserService userService;

	/**
	 * Supplies the distributed lock that checkLogin takes for each WeChat scene sign.
	 */
	@Autowired
	private RedissonClient redissonClient;
	
	/**
	 * Passes null so the overload falls back to the token of the current request.
	 */
	@Override
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public UserLoginInfo getUserLoginInfo() {
		return getUserLoginInfo(null);
	}
	
	/**
	 * Moves a login from oldToken to newToken. It shortens the old keys to a grace period and
	 * writes the login info and copied attributes under the new token with the full timeout. It
	 * then stores a fresh LIVING TokenInfo and lets the configured kick handler replace the old
	 * token with the new one.
	 */
	private void refreshCache(String oldToken, String newToken, LoginInfo loginInfo, TokenInfo tokenInfo) {
	    
	    // Set expire for old token.
	    Long oldTokenTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.old.token.timeout", "300"));
	    // The old keys are expired rather than deleted, so requests still carrying the old token
	    // keep resolving for lifecycle.user.old.token.timeout seconds, 300 by default.
	    String oldBasicHashKey = String.format("lifecycle:user:login:info:basic:%s", oldToken);
	    redisTemplate.expire(oldBasicHashKey, oldTokenTimeout, TimeUnit.SECONDS);
	    redisTemplate.expire(String.format("lifecycle:user:token:info:%s", oldToken), oldTokenTimeout, TimeUnit.SECONDS);
	    
	    // Set new token cache base on new token.
	    String newBasicHashKey = String.format("lifecycle:user:login:info:basic:%s", newToken);
	    // The put creates the new hash, so the expire below has to follow it to take effect.
	    redisTemplate.opsForHash().put(newBasicHashKey, "basic", JsonUtil.writeValueAsString(loginInfo));
        redisTemplate.expire(newBasicHashKey, Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400")),
                TimeUnit.SECONDS);
        
        String oldAttrHashKey = String.format("lifecycle:user:login:info:attrs:%s", oldToken);
        String newAttrHashKey = String.format("lifecycle:user:login:info:attrs:%s", newToken);
        // hScanKeys walks the old attribute hash in batches of 100 with pattern "*", collecting
        // every field; each value is then copied one at a time into the new hash.
        Set<String> loginInfoAttrKeysSet = RedisUtil.hScanKeys(redisTemplate, oldAttrHashKey, 100, "*");
        loginInfoAttrKeysSet.forEach(loginInfoAttrKey -> {
        	Object value = redisTemplate.opsForHash().get(oldAttrHashKey, loginInfoAttrKey);
        	redisTemplate.opsForHash().put(newAttrHashKey, loginInfoAttrKey, value);
        });

        // TTLs are applied only when attributes existed, because an empty scan copies nothing and
        // leaves no new attribute hash to expire.
        if (!CollectionUtils.isEmpty(loginInfoAttrKeysSet)) {
            redisTemplate.expire(oldAttrHashKey, oldTokenTimeout, TimeUnit.SECONDS);
            redisTemplate.expire(newAttrHashKey, Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400")), TimeUnit.SECONDS);
        }
	    
        // Builds the cache entry for the new token in LIVING state with the configured timeout and
        // refresh ratio, 86400 seconds and 0.25 by default.
        TokenInfo newTokenInfo = new TokenInfo();
        newTokenInfo.setToken(newToken);
        newTokenInfo.setState(TokenStateEnum.LIVING.getState());
        Long defaultTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400"));
        Double refreshRatio = Double.parseDouble(ConfigManager.getProperty("lifecycle.user.token.refresh.ratio", "0.25"));
        newTokenInfo.setExpire(defaultTimeout);
        newTokenInfo.setRefreshRatio(refreshRatio);
        userService.putTokenInfoCache(newTokenInfo);

        // The profile is rebuilt from the user id instead of taken from cache. It goes with the
        // old token to the kick handler chosen by lifecycle.user.login.kick.strategy, whose
        // default is "none".
        UserLoginInfo userLoginInfo = new UserLoginInfo();
        userLoginInfo.setUserInfo(userService.generateUserInfo(loginInfo.getUserId()));
        userLoginInfo.setLoginInfo(loginInfo);
        userLoginInfo.setTokenInfo(newTokenInfo);

        String kickStrategy = ConfigManager.getProperty("lifecycle.user.login.kick.strategy", "none");
        KickTokenEnum kickTokenEnum = KickTokenEnum.parse(kickStrategy);
        KickTokenHandler kickTokenHandler = KickTokenFactory.getKickTokenHandler(kickTokenEnum);
        kickTokenHandler.replace(loginInfo.getUserAgent(), userLoginInfo, oldToken);
	}
	
	/**
	 * Decides from the remaining TTL of the login info key whether a token is due for rotation.
	 * With defaults the threshold is 86400 × 0.25 = 21600 seconds. A key with 20000 seconds left
	 * goes to the configured refresh handler, while one with 30000 left returns the same token
	 * with update false. A missing key reports a negative TTL, which also falls under the
	 * threshold.
	 */
	private RefreshTokenResult refresh(String token, String refreshToken) {
	    Long currentTimeout = redisTemplate.opsForHash().getOperations().getExpire(String.format("lifecycle:user:login:info:basic:%s", token));
	    Long defaultTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400"));
	    Double refreshRatio = Double.parseDouble(ConfigManager.getProperty("lifecycle.user.token.refresh.ratio", "0.25"));
	    RefreshTokenResult refreshTokenResult = null;
	    if (currentTimeout <= defaultTimeout * refreshRatio) {
            String refreshStrategy = ConfigManager.getProperty("lifecycle.user.token.refresh.strategy", "default");
            RefreshTokenEnum refreshTokenEnum = RefreshTokenEnum.parse(refreshStrategy);
            RefreshTokenHandler refreshTokenHandler = RefreshTokenFactory.getRefreshTokenHandler(refreshTokenEnum);
            refreshTokenResult = refreshTokenHandler.refresh(token, refreshToken);
            return refreshTokenResult;
		} else {
		    refreshTokenResult = new RefreshTokenResult();
		    refreshTokenResult.setNewToken(token);
		    refreshTokenResult.setUpdate(false);
		    return refreshTokenResult;
		}
	}
	
	/**
	 * Unlike getUserLoginInfo, this always calls the refresh handler without the TTL ratio test,
	 * and it uses the caller's refreshToken instead of the one stored in LoginInfo.
	 */
	@Override
	public UserLoginInfo refreshToken(String token, String refreshToken) {
	    
	    // Rejects a missing token, a non-LIVING token or a token without login info before any
	    // JSON is parsed.
	    checkUserLoginInfo(token);
	    
	    Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
        TokenInfo tokenInfo = JsonUtil.readValue(Objects.toString(tokenInfoValue), TokenInfo.class);
        
        Object loginInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:basic:%s", token), "basic");
        LoginInfo loginInfo = JsonUtil.readValue(Objects.toString(loginInfoValue), LoginInfo.class);
        
        // The profile is cached as a plain string per user id; on a miss it is rebuilt through
        // userService and stored again.
        String userInfoValue = redisTemplate.opsForValue().get(String.format("lifecycle:user:info:basic:%s", loginInfo.getUserId()));
        UserInfo userInfo = null;
        if (StringUtils.isEmpty(userInfoValue)) {
            userInfo = userService.generateUserInfo(loginInfo.getUserId());
            userService.putUserInfoCache(userInfo);
        } else {
            userInfo = JsonUtil.readValue(userInfoValue, UserInfo.class);
        }
        
        // User info active state.
        if (!userInfo.isActive()) {
            // The logout call is keyed by user id rather than by this token, and it runs before
            // the not-logged-in error is raised.
            RedisUtil.logoutTokens(userInfo.getId());
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
        
        if (StringUtils.isEmpty(loginInfoValue)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
	    
        String refreshStrategy = ConfigManager.getProperty("lifecycle.user.token.refresh.strategy", "default");
        RefreshTokenEnum refreshTokenEnum = RefreshTokenEnum.parse(refreshStrategy);
        RefreshTokenHandler refreshTokenHandler = RefreshTokenFactory.getRefreshTokenHandler(refreshTokenEnum);
        RefreshTokenResult refreshTokenResult = refreshTokenHandler.refresh(token, refreshToken);
        
        // tokenInfo carries the possibly new token back to the caller; cache keys move only when
        // the handler reports an update and the token really differs.
        tokenInfo.setToken(refreshTokenResult.getNewToken());

        if (refreshTokenResult.isUpdate() && !Objects.equals(refreshTokenResult.getNewToken(), token)) {
            refreshCache(token, refreshTokenResult.getNewToken(), loginInfo, tokenInfo);
        }
        
        // Runs on both paths, so the last access time is stored under whichever token is now
        // current.
        updateLoginInfo(refreshTokenResult.getNewToken(), loginInfo);
        
        UserLoginInfo userLoginInfo = new UserLoginInfo();
        userLoginInfo.setLoginInfo(loginInfo);
        userLoginInfo.setUserInfo(userInfo);
        userLoginInfo.setTokenInfo(tokenInfo);
        
        return userLoginInfo;
	}
	
	/**
	 * Stamps the current time as the last access time and rewrites the basic field. A Redis hash
	 * write keeps the key's existing TTL, so this does not lengthen the session.
	 */
	private void updateLoginInfo(String token, LoginInfo loginInfo) {

        loginInfo.setLastAccessTime(new Date());
        redisTemplate.opsForHash().put(String.format("lifecycle:user:login:info:basic:%s", token), "basic", JsonUtil.writeValueAsString(loginInfo));
	}
	
	@Override
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public UserLoginInfo getUserLoginInfoNoCheck() {
		// Delegates with null, so the request's own token is used and any failure becomes a null
		// result.
		return getUserLoginInfoNoCheck(null);
	}

	/**
	 * Please use UCenterBaseService.getUserLoginInfo.
	 * @param token
	 * @return <UserLoginInfo>
	 */
	@Transactional(transactionManager = "oracleManager",  readOnly = true, rollbackFor = Exception.class)
	public UserLoginInfo getUserLoginInfo(String token) {
        
        // The check also falls back to the request token itself, so an empty argument is checked
        // exactly like the fallback below.
        checkUserLoginInfo(token);
        
        // Fall back to the current token.
        if (StringUtils.isEmpty(token)) {
            token = UCenterServerUtil.getToken();
        }
        
        // TokenInfo
		Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
		// Objects.toString turns a missing field into the text "null", so parsing here relies on
		// the check above having found both hashes.
		TokenInfo tokenInfo = JsonUtil.readValue(Objects.toString(tokenInfoValue), TokenInfo.class);
		
		// LoginInfo
		Object loginInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:basic:%s", token), "basic");
		LoginInfo loginInfo = JsonUtil.readValue(Objects.toString(loginInfoValue), LoginInfo.class);
		
        String userInfoValue = redisTemplate.opsForValue().get(String.format("lifecycle:user:info:basic:%s", loginInfo.getUserId()));
        UserInfo userInfo = null;
        if (StringUtils.isEmpty(userInfoValue)) {
            userInfo = userService.generateUserInfo(loginInfo.getUserId());
            userService.putUserInfoCache(userInfo);
        } else {
            userInfo = JsonUtil.readValue(userInfoValue, UserInfo.class);
        }
		
        // User info active state.
        if (!userInfo.isActive()) {
            RedisUtil.logoutTokens(userInfo.getId());
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
        
        if (StringUtils.isEmpty(loginInfoValue)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
        
        // The refresh token stored in LoginInfo is used here, and rotation is gated by the TTL
        // ratio test in refresh.
        RefreshTokenResult refreshTokenResult = refresh(token, loginInfo.getRefreshToken());
        tokenInfo.setToken(refreshTokenResult.getNewToken());

        // Expire and ratio come from configuration and do not reflect the key's actual remaining
        // TTL.
        Long defaultTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400"));
        Double refreshRatio = Double.parseDouble(ConfigManager.getProperty("lifecycle.user.token.refresh.ratio", "0.25"));
        tokenInfo.setExpire(defaultTimeout);
        tokenInfo.setRefreshRatio(refreshRatio);

		if (refreshTokenResult.isUpdate() && !Objects.equals(refreshTokenResult.getNewToken(), token)) {
	        
		    // Set expire for old token.
		    refreshCache(token, refreshTokenResult.getNewToken(), loginInfo, tokenInfo);
	    }
		
		updateLoginInfo(refreshTokenResult.getNewToken(), loginInfo);
        
        UserLoginInfo userLoginInfo = new UserLoginInfo();
        userLoginInfo.setLoginInfo(loginInfo);
        userLoginInfo.setUserInfo(userInfo);
        userLoginInfo.setTokenInfo(tokenInfo);
        
        return userLoginInfo;
	}
	
	
	/**
	 * Please use UCenterBaseService.getUserLoginInfo.
	 * @param token
	 * @return <UserLoginInfo>
	 */
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public UserLoginInfo getUserLoginInfoNoCheck(String token) {
		// UCenterException is caught before the general Exception branch and both are logged with
		// stack traces; every path except success ends at the null return.
		try {
			UserLoginInfo userLoginInfo = getUserLoginInfo(token);
			return userLoginInfo;
		} catch (UserNotLoginException ex) {
			// Ignore no login exception;
		} catch (UCenterException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public UserLoginInfo login(UserLoginDTO userLoginDTO) {
		// The user agent of the current request goes to both the authenticator and the
		// post-processor.
		UserAgent userAgent = UCenterServerUtil.getUserAgent();
		// Login type
		LoginEnum loginEnum = LoginEnum.parse(userLoginDTO.getType());
		
		// Types listed in innerUseList are refused at this entry point with
		// IllegalArgumentException.
		if (UCenterServerConstant.innerUseList.contains(loginEnum)) {
			throw new IllegalArgumentException("login type: " + loginEnum.getValue() + " is not support");
		}
		
		LoginAuthentication loginAuthentication = LoginAuthenticationFactory.getLoginAuthentication(loginEnum);
		// The authenticator's string result is passed unchanged to the post-processor for the same
		// login type, which produces the returned UserLoginInfo.
		String value = loginAuthentication.authenticate(userAgent, userLoginDTO);
		LoginPostProcessor loginPostProcessor = LoginPostProcessorFactory.getLoginPostProcessor(loginEnum);
		UserLoginInfo userLoginInfo = loginPostProcessor.post(value, userLoginDTO, userAgent);
		if (Objects.nonNull(userLoginInfo)) {
			logger.info("login success by type: " + loginEnum.getValue() + "; user id: " + userLoginInfo.getUserInfo().getId() 
			        + "; login id: " + userLoginInfo.getLoginInfo().getId());
		}
		return userLoginInfo;
	}
	
	/**
	 * Issues a session for userName without authenticating. It uses the NO_PASSWORD post-processor
	 * to build the login cache, runs its kick check and returns the new token.
	 */
	public String createToken(String userName) {
        UserAgent userAgent = UCenterServerUtil.getUserAgent();
        // Login type
        LoginEnum loginEnum = LoginEnum.NO_PASSWORD;
        LoginPostProcessor loginPostProcessor = LoginPostProcessorFactory.getLoginPostProcessor(loginEnum);
        UserLoginInfo userLoginInfo = loginPostProcessor.generateUserLoginCache(userName, loginEnum, userAgent);
        // The kick check runs after the login cache is generated, with the same user agent.
        loginPostProcessor.checkKick(userAgent, userLoginInfo);
        
        if (Objects.nonNull(userLoginInfo)) {
            logger.info("login success by type: " + loginEnum.getValue() + "; user id: " + userLoginInfo.getUserInfo().getId() 
                    + "; login id: " + userLoginInfo.getLoginInfo().getId());
        }
        
        return userLoginInfo.getToken();
    }
	
	/**
	 * Permission checks in this class answer false for every argument.
	 */
	@Override
    public boolean hasSubSystemPermission(String subSystem, String perm) {
        return false;
    }

    @Override
    public boolean hasCategoryPermission(String category, String perm) {
        return false;
    }

    @Override
    public boolean hasTablePermission(String tableName, String perm) {
        return false;
    }

    @Override
    public boolean hasUrlPermission(String path, String perm) {
        return false;
    }

	/**
	 * Returns true in every case. A missing token, a non-LIVING token or absent login info end
	 * early without touching any cache.
	 */
	@Override
	public boolean logout() {
		String token = UCenterServerUtil.getToken();
		
        Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
        
        // If token is invalid, just direct return successfully.
        if (StringUtils.isEmpty(tokenInfoValue)) {
            return true;
        }
        
        TokenInfo tokenInfo = JsonUtil.readValue(Objects.toString(tokenInfoValue), TokenInfo.class);
        
        if (!TokenStateEnum.LIVING.getState().equals(tokenInfo.getState())) {
            return true;
        }
		
		Object loginInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:basic:%s", token), "basic");
        if (StringUtils.isEmpty(loginInfoValue)) {
            return true;
        }
        
        LoginInfo loginInfo = JsonUtil.readValue(Objects.toString(loginInfoValue), LoginInfo.class);
        
        // The logout notification carries the user id, login id and token, with the LOGOUT command
        // and SYSTEM type.
        NotationDTO notationDTO = new NotationDTO();
        UserNotationDTO userNotationDTO = new UserNotationDTO();
        userNotationDTO.setUserId(loginInfo.getUserId());
        userNotationDTO.setLoginId(loginInfo.getId());
        userNotationDTO.setToken(token);
        notationDTO.setUserNotationDTO(userNotationDTO);
        NotationCommand notationCommand = new NotationCommand();
        notationCommand.setCommand(NotationCommandEnum.LOGOUT.getCommand());
        notationDTO.setCommand(notationCommand);
        notationDTO.setType(NotationEnum.SYSTEM.getType());
        
        // Delete login info cache.
        deleteLoginInfoCache(token);
        
        // Set token life status is dying.
        deleteTokenInfoCache(token);
        
        // Delete refresh token info cache.
        deleteRefreshTokenInfoCache(loginInfo.getRefreshToken());
		
		logger.info("login out: user id: " + loginInfo.getUserId() + "; login id: " + loginInfo.getId());
		
		// Logout from session.
		SessionUtils.clearRedisTokenSession(token);
		
        // The message is sent only if MessagingManager knows the wrapper's messaging type;
        // otherwise logout still succeeds and only a warning is logged.
        LogoutMessagingWrapper logoutMessagingWrapper = new LogoutMessagingWrapper(notationDTO);
        if (Objects.nonNull(MessagingManager.getMessagingInfo(logoutMessagingWrapper.getMessagingType()))) {
            messagingTemplate.convertAndSend(logoutMessagingWrapper);
        } else {
            logger.warn("not config mq to notify user logout: " + loginInfo.getUserId());
        }
		return true;
	}
	
	/**
	 * Unlike the token hashes, the refresh-token key is deleted immediately instead of expired.
	 */
	private void deleteRefreshTokenInfoCache(String refreshToken) {
	    redisTemplate.delete(String.format("lifecycle:user:refresh:token:info:%s", refreshToken));
	}
	
	/**
	 * Overwrites token info with state DYING instead of deleting it. For
	 * lifecycle.user.token.dying.timeout seconds, 300 by default, checkUserLoginInfo sees DYING,
	 * and after the key expires it finds no token at all. Both cases raise the same not-logged-in
	 * code.
	 */
	private void deleteTokenInfoCache(String token) {
	    TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.setToken(token);
        tokenInfo.setState(TokenStateEnum.DYING.getState());
        Long defaultTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400"));
        Double refreshRatio = Double.parseDouble(ConfigManager.getProperty("lifecycle.user.token.refresh.ratio", "0.25"));
        tokenInfo.setExpire(defaultTimeout);
        tokenInfo.setRefreshRatio(refreshRatio);
	    redisTemplate.opsForHash().put(String.format("lifecycle:user:token:info:%s", tokenInfo.getToken()), "basic", JsonUtil.writeValueAsString(tokenInfo));
	    redisTemplate.expire(String.format("lifecycle:user:token:info:%s", token), Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.dying.timeout", "300")), TimeUnit.SECONDS);
	}
	
	/**
	 * Only shortens the login info key to the dying timeout; its content stays readable until
	 * then.
	 */
	private void deleteLoginInfoCache(String token) {
        redisTemplate.expire(String.format("lifecycle:user:login:info:basic:%s", token), Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.dying.timeout", "300")), TimeUnit.SECONDS);
	}
	
	@Override
	public void checkUserLoginInfo() {
		// Checks the token of the current request.
		checkUserLoginInfo(null);
	}

	/**
	 * Check input token.
	 * @param token
	 */
	public void checkUserLoginInfo(String token) {
        
        // Fall back to the current token.
        if (StringUtils.isEmpty(token)) {
            // An empty argument falls back to the request's token; if that is empty too, the check
            // fails as not logged in.
            token = UCenterServerUtil.getToken();
        }
        
        if (StringUtils.isEmpty(token)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
		
		Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
        
        if (StringUtils.isEmpty(tokenInfoValue)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
        
        TokenInfo tokenInfo = JsonUtil.readValue(Objects.toString(tokenInfoValue), TokenInfo.class);
        
        // Every non-LIVING state fails with code 000005; only KICK is translated with message
        // 000045 instead of 000005.
        if (!TokenStateEnum.LIVING.getState().equals(tokenInfo.getState())) {
            if (TokenStateEnum.DYING.getState().equals(tokenInfo.getState())) {
                UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
            } else if (TokenStateEnum.KICK.getState().equals(tokenInfo.getState())) {
                UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000045"));
            } else {
                UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));    
            }
        }
        
        // Token info alone is not enough: the login info hash must still hold its basic field.
        Object loginInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:basic:%s", token), "basic");
        if (StringUtils.isEmpty(loginInfoValue)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
	}
	
	@Override
	public void removeAttribute(String key, String token) {
	    
        // The token only needs token info to exist here, with no state check, so a DYING token
        // still passes.
        Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
        if (StringUtils.isEmpty(tokenInfoValue)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }
        
        if (StringUtils.isEmpty(key)) {
            return;
        }
        
        // The key is also removed under the token UserManager reports for the current login when
        // that token differs, keeping the attribute hashes of the old and rotated tokens in step.
        redisTemplate.opsForHash().delete(String.format("lifecycle:user:login:info:attrs:%s", token), key);
        String newToken = UserManager.getUserLoginInfo().getToken();
        if (!Objects.equals(newToken, token)) {
            redisTemplate.opsForHash().delete(String.format("lifecycle:user:login:info:attrs:%s", newToken), key);
        }
	}
	
	@Override
	public UserAttr getAttribute(String key, String token) {
	    // An empty key gives an empty UserAttr. An absent field gives a null value, because
	    // Objects.toString(obj, null) keeps null instead of producing "null".
	    UserAttr userAttr = new UserAttr();
	    Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
	    if (StringUtils.isEmpty(tokenInfoValue)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
	    }
	    
	    if (StringUtils.isEmpty(key)) {
	        return userAttr;
	    }
	    
        Object obj = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:attrs:%s", token), key);
        userAttr.setValue(Objects.toString(obj, null));
        return userAttr;
	}
	

	@Override
	public void putAttribute(String key, String value, String token) {

	    // An empty key is ignored before any validation runs.
	    if (StringUtils.isEmpty(key)) {
	        return;
	    }
	    
	    // Validates the request's token through the no-argument overload, not the token passed in.
	    checkUserLoginInfo();
	    
	    // Existence is read before the put because the put creates the hash. Only a newly created
	    // attribute hash copies the TTL of its login info key, so the attributes expire with the
	    // session.
	    boolean flag = redisTemplate.hasKey(String.format("lifecycle:user:login:info:attrs:%s", token));
		redisTemplate.opsForHash().put(String.format("lifecycle:user:login:info:attrs:%s", token), key, value);
		if (!flag) {
		    Long timeout = redisTemplate.opsForHash().getOperations().getExpire(String.format("lifecycle:user:login:info:basic:%s", token));
		    redisTemplate.expire(String.format("lifecycle:user:login:info:attrs:%s", token), timeout, TimeUnit.SECONDS);
		}
		
		// If the current login now uses another token, the attribute is written there too under
		// the same TTL rule.
		final String newToken = UserManager.getUserLoginInfo().getToken();
		
		if (!Objects.equals(newToken, token)) {
		    flag = redisTemplate.hasKey(String.format("lifecycle:user:login:info:attrs:%s", newToken));
            redisTemplate.opsForHash().put(String.format("lifecycle:user:login:info:attrs:%s", newToken), key, value);
            if (!flag) {
                Long timeout = redisTemplate.opsForHash().getOperations().getExpire(String.format("lifecycle:user:login:info:basic:%s", newToken));
                redisTemplate.expire(String.format("lifecycle:user:login:info:attrs:%s", newToken), timeout, TimeUnit.SECONDS);
            }
		}
	}

	@Override
	@Transactional(transactionManager = "oracleManager", rollbackFor = Exception.class)
	public void modifyPassword(UserPasswordDTO userPasswordDTO) {
		// The request's type selects the password-change handler, which does all the work inside a
		// writable transaction that rolls back on any exception.
		PasswordModifyEnum passwordModifyEnum = PasswordModifyEnum.parse(userPasswordDTO.getType());
		PasswordModifyHandler passwordModifyHandler = PasswordModifyHandlerFactory.getPwdModifyHandler(passwordModifyEnum);
		passwordModifyHandler.handle(userPasswordDTO);
	}

	@Override
	public boolean checkUserExist(String name) {
		// Answers false for every name.
		return false;
	}

	@Override
	@Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
	public List<UserLanguageVO> getLanguageList() {
		checkUserLoginInfo();
		
		// Language permission filtering is off unless lifecycle.user.language.permission.enable is
		// set to true.
		final boolean languageAuthFlag = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.language.permission.enable", "false"));
		
		// Fetch language list from DB.
		List<BLanguage> bLanguageList  = null;
		
		// Get user language.
		UserLoginInfo userLoginInfo = UserManager.getUserLoginInfo();
		UserInfo userInfo = userLoginInfo.getUserInfo();
		
		if (!languageAuthFlag) {
			// Without filtering, every language row is listed in mapper order.
			bLanguageList = bLanguageMapper.selectAll();
		} else {
			final String userTablePermissionSql = UCenterServerUtil.getUserPermissionSql("B_LANGUAGE");
			// Each returned item's text is parsed as a Long primary key and loaded on its own; a
			// null or empty result leaves the list empty.
			JSONArray bLanguageArr = QueryEngine.getInstance().doQueryJSONArray(userTablePermissionSql, null);
			bLanguageList = new ArrayList<BLanguage>();
			
			if (Objects.nonNull(bLanguageArr) && bLanguageArr.length() > 0) {
			    for (Object item : bLanguageArr) {
			        bLanguageList.add(bLanguageMapper.selectByPrimaryKey(Long.valueOf(item.toString())));
			    }
			}
		}
        
        List<UserLanguageVO> userLanguageVOList = new ArrayList<>();
        
        bLanguageList.stream().forEach(item -> {
            UserLanguageVO userLanguageVO = new UserLanguageVO();
            BeanUtils.copyProperties(item, userLanguageVO);
            // The flag is true for each row whose locale key equals the user's current language.
            if (userInfo.getLanguage().equals(item.getLocaleKey())) {
                userLanguageVO.setFlag(true);
            } else {
                userLanguageVO.setFlag(false);
            }
            userLanguageVOList.add(userLanguageVO);
        });
        
		// Sorting by locale key happens only in the permission branch; the unfiltered branch keeps
		// mapper order.
		return languageAuthFlag ? userLanguageVOList.stream().sorted(Comparator.comparing(UserLanguageVO::getLocaleKey)).collect(Collectors.toList()) : userLanguageVOList;
	}


	@Override
	@Transactional(transactionManager = "oracleManager", rollbackFor = Exception.class)
	public void switchLanguage(UserLanguageDTO userLanguageDTO) {
		// Requires a valid login before anything is read or written.
		checkUserLoginInfo();
		
		// Find locale key from language ID.
		BLanguage bLanguage = bLanguageMapper.selectByPrimaryKey(userLanguageDTO.getId());
		
		if (Objects.isNull(bLanguage)) {
			// An unknown language id fails with 000026 before anything is written.
			UCenterException.throwException("000026", UCenterServerUtil.translate("000026"));
		}
		
		// Verify permission.
		List<BLanguage> bLanguageList = bLanguageMapper.selectAll();
		// A second lookup searches the full language list for the same id and fails with 000027
		// when it is not there.
		Optional<BLanguage> findLanguage = bLanguageList.stream().filter(item -> item.getId().equals(userLanguageDTO.getId())).findFirst();
		if (!findLanguage.isPresent()) {
			UCenterException.throwException("000027", UCenterServerUtil.translate("000027"));
		}
		
		final Long userId = UserManager.getUserLoginInfo().getUserInfo().getId();
		
		// Set new language to user index and update users table.
		Users users = new Users();
		// Builds a partial Users record keyed by the current user's id, holding the new locale
		// key, language id and modification time.
		users.setLanguage(bLanguage.getLocaleKey());
		users.setbLanguageId(userLanguageDTO.getId());
		users.setId(userId);
		users.setModifiedDate(new Date());
		userService.updateByPrimaryKeySelective(users);
		
		// The cached profile is rebuilt afterwards, so later reads of user info return the new
		// language.
		UserInfo userInfo = userService.generateUserInfo(userId);
		userService.putUserInfoCache(userInfo);
	}

    @Override
    public List<String> getOnlineList(String token) {

        List<String> result = new ArrayList<String>();
        
        // Each invalid case returns an empty list instead of failing: empty token, no token info,
        // non-LIVING state, no login info, or kick strategy none.
        if (StringUtils.isEmpty(token)) {
            return result;
        }
        
        Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
        
        if (StringUtils.isEmpty(tokenInfoValue)) {
            return result;
        }
        
        TokenInfo tokenInfo = JsonUtil.readValue(Objects.toString(tokenInfoValue), TokenInfo.class);
        
        if (!TokenStateEnum.LIVING.getState().equals(tokenInfo.getState())) {
            return result;
        }
        
        Object loginInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:login:info:basic:%s", token), "basic");
        if (StringUtils.isEmpty(loginInfoValue)) {
            return result;
        }
        
        LoginInfo loginInfo = JsonUtil.readValue(Objects.toString(loginInfoValue), LoginInfo.class);
        
        String kickStrategy = ConfigManager.getProperty("lifecycle.user.login.kick.strategy", "none");
        KickTokenEnum kickTokenEnum = KickTokenEnum.parse(kickStrategy);
        
        if (KickTokenEnum.NONE == kickTokenEnum) {
            return result;
        }
        
        // Online entries are kept per user in a hash with "pc" and "mobile" fields, each a JSON
        // array of strings; PC entries come first in the result.
        Object pcOnlineObj = redisTemplate.opsForHash().get(String.format("lifecycle:user:online:list:%s", loginInfo.getUserId()), "pc");
        if (Objects.nonNull(pcOnlineObj)) {
            result.addAll(JsonUtil.readValueToList(String.class, Objects.toString(pcOnlineObj)));
        }
        
        Object mobileOnlineObj = redisTemplate.opsForHash().get(String.format("lifecycle:user:online:list:%s", loginInfo.getUserId()), "mobile");
        if (Objects.nonNull(mobileOnlineObj)) {
            result.addAll(JsonUtil.readValueToList(String.class, Objects.toString(mobileOnlineObj)));
        }
        
        return result;
    }

    @Override
    public UserLoginInfo checkLogin(String type, String sign) {
        
        // WeChat login is off by default; when it is disabled the call fails with 000054.
        final boolean wechatLoginFlag = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.wechat.enable", "false"));
        
        if (!wechatLoginFlag) {
            UCenterException.throwException("000054", UCenterServerUtil.translate("000054"));
        }

        // One lock per scene sign, so concurrent polls for the same sign run the read, login and
        // delete below one at a time.
        Lock lock = redissonClient.getLock(String.format("lifecycle:lock:wechat:scene:%s", sign));
        boolean result = false;
        UserLoginInfo userLoginInfo = null;
        try {
            // Each tryLock attempt waits up to 10 seconds and the loop repeats until one succeeds,
            // so a caller can wait without bound; result records whether finally owes an unlock.
            result = lock.tryLock(10, TimeUnit.SECONDS);
            while(!result) {
                result = lock.tryLock(10, TimeUnit.SECONDS);
            }
            
            String sceneStr = redisTemplate.opsForValue().get(String.format("lifecycle:user:wechat:scene:%s", sign));
            
            // An unknown or expired sign fails with 000052.
            if (StringUtils.isEmpty(sceneStr)) {
                UCenterException.throwException("000052", UCenterServerUtil.translate("000052"));
            }
            
            WechatSceneObject wechatSceneObject = JsonUtil.readValue(sceneStr, WechatSceneObject.class);
            
            // Before the scan is recorded this returns null and the caller may poll again. Once
            // scanned, a login is built from the scanned phone number and the scene key is
            // deleted, so the same sign cannot log in a second time.
            if (wechatSceneObject.isScan()) {
                UserAgent userAgent = UCenterServerUtil.getUserAgent();
                LoginPostProcessor loginPostProcessor = LoginPostProcessorFactory.getLoginPostProcessor(LoginEnum.WECHAT_QRCODE);
                userLoginInfo = loginPostProcessor.generateUserLoginCache(wechatSceneObject.getPhoneNumber(), LoginEnum.WECHAT_QRCODE, userAgent);
                loginPostProcessor.checkKick(userAgent, userLoginInfo);
                redisTemplate.delete(String.format("lifecycle:user:wechat:scene:%s", sign));
            }
        } catch (InterruptedException e) {
            // Interruption while waiting becomes a UCenterException with code 999999 that keeps
            // the cause.
            UCenterException.throwException("999999", e.getMessage(), e);
        } finally {
            if (result) {
                lock.unlock();
            }
        }
        return userLoginInfo;
    }
}
