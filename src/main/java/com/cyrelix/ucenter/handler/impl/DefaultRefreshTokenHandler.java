/*
 * Issues successor tokens for a login under a Redisson lock per refresh token. refresh loads the
 * refresh token info and accepts only its current token or one of its old tokens; an old token is
 * answered with the current one and nothing changes. For the current token it generates a new
 * 32-character token, moves the old one into oldTokenList, counts the refresh and stores the info
 * through UserService, unless the count has reached the configured maximum.
 */
package com.cyrelix.ucenter.handler.impl;

import cn.lannolin.ucenter.domain.pojo.RefreshTokenInfo;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.exception.UserNotLoginException;
import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.ucenter.handler.RefreshTokenHandler;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.pojo.RefreshTokenResult;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.service.impl.UserServiceImpl;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Refresh strategy default: the refresh token (lifecycle:user:refresh:token:info:&lt;refreshToken&gt;)
 * follows its current token. Refreshing the current token issues a new one, at most
 * lifecycle.user.refresh.token.max.count times per login; refreshing a token that was already
 * followed (a request of the old token's grace time) gives the current token without a new one.
 */
@Component
public class DefaultRefreshTokenHandler implements RefreshTokenHandler {

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private UserService userService;

    @Override
    public RefreshTokenResult refresh(String token, String refreshToken) {
        // The result defaults to update false with the given token, which is also what the
        // max-count branch returns.
        RefreshTokenResult refreshTokenResult = new RefreshTokenResult();
        refreshTokenResult.setUpdate(false);
        refreshTokenResult.setNewToken(token);
        if (StringUtils.isEmpty(refreshToken)) {
            UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
        }

        // Locking on the refresh token serialises parallel refreshes of one login. With current
        // token A, two parallel calls yield one new token B, and the second call finds A in the
        // old list and gets B.
        Lock lock = redissonClient.getLock(String.format("lifecycle:lock:refresh:token:%s", refreshToken));
        boolean result = false;
        try {
            result = lock.tryLock(10, TimeUnit.SECONDS);
            if (!result) {
                UCenterException.throwException("888888", UCenterServerUtil.translate("888888"));
            }
            Object value = redisTemplate.opsForHash().get(String.format("lifecycle:user:refresh:token:info:%s", refreshToken), "basic");
            // Missing info is reported as not logged in (000005); DefaultKickTokenHandler deletes
            // this entry when it kicks a login.
            if (StringUtils.isEmpty(value)) {
                UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
            }
            RefreshTokenInfo refreshTokenInfo = JsonUtil.readValue(Objects.toString(value), RefreshTokenInfo.class);
            // The stored JSON may carry no list; an empty list lets the contains and add calls
            // below work.
            if (Objects.isNull(refreshTokenInfo.getOldTokenList())) {
                refreshTokenInfo.setOldTokenList(new ArrayList<>());
            }

            if (!Objects.equals(token, refreshTokenInfo.getCurrentToken())) {
                if (!refreshTokenInfo.getOldTokenList().contains(token)) {
                    // not a token of this refresh token
                    UserNotLoginException.throwException("000005", UCenterServerUtil.translate("000005"));
                }
                refreshTokenResult.setNewToken(refreshTokenInfo.getCurrentToken());
                return refreshTokenResult;
            }

            // Example with the default 7: counts 0 through 6 each issue a token, and the eighth
            // call sees 7 and returns the same token with update false.
            int maxCount = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.refresh.token.max.count", "7"));
            if (refreshTokenInfo.getRefreshCount() >= maxCount) {
                // the token lives on to its end, then the user signs in again
                return refreshTokenResult;
            }

            String newToken = UserServiceImpl.secureRandomStringUpper(32);
            refreshTokenInfo.getOldTokenList().add(token);
            refreshTokenInfo.setCurrentToken(newToken);
            refreshTokenInfo.setRefreshCount(refreshTokenInfo.getRefreshCount() + 1);
            // Only here does the info change, and this single put stores the current token, old
            // list and count together.
            userService.putRefreshTokenInfoCache(refreshTokenInfo);

            refreshTokenResult.setUpdate(true);
            refreshTokenResult.setNewToken(newToken);
        } catch (InterruptedException e) {
            UCenterException.throwException("999999", e.getMessage(), e);
        } finally {
            if (result) {
                lock.unlock();
            }
        }
        // Returns from inside the try also pass through finally, so every path that acquired the
        // lock releases it.
        return refreshTokenResult;
    }
}
