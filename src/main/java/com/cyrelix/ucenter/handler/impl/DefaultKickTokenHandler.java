/*
 * Keeps the ordered list of a user's living tokens per agent type and enforces a per-agent login
 * limit under one Redisson lock per user. kick and replace both run update, which reloads the
 * stored JSON list, drops dead or duplicate tokens, and adds or swaps the current token. On a new
 * login, update then removes tokens from the front until the limit holds. Each removed token goes
 * to kickToken, which marks its token info KICK with a short expiry, deletes its refresh token
 * info, and sends a kick notation when messaging is set up.
 */
package com.cyrelix.ucenter.handler.impl;

import cn.lannolin.messaging.client.MessagingTemplate;
import cn.lannolin.messaging.manager.MessagingManager;
import cn.lannolin.ucenter.accessor.impl.LoginInfo;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.NotationCommandEnum;
import cn.lannolin.ucenter.constant.NotationEnum;
import cn.lannolin.ucenter.constant.TokenStateEnum;
import cn.lannolin.ucenter.domain.dto.NotationDTO;
import cn.lannolin.ucenter.domain.dto.UserNotationDTO;
import cn.lannolin.ucenter.domain.pojo.NotationCommand;
import cn.lannolin.ucenter.domain.pojo.TokenInfo;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.utils.JsonUtil;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.constant.UCenterServerConstant;
import com.cyrelix.ucenter.handler.KickTokenHandler;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.wrapper.KickMessagingWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Kick strategy kick: per user and agent type (field pc / mobile of hash
 * lifecycle:user:online:list:&lt;userId&gt;) at most lifecycle.user.online.{pc,mobile}.limit living
 * tokens (root: lifecycle.user.online.root.{pc,mobile}.limit), oldest first. A new login beyond the
 * limit kicks the oldest: its token turns KICK (message 000045) for lifecycle.user.token.kick.timeout
 * seconds, its login can no longer be refreshed, and its clients are told when messaging is set up.
 */
@Component
public class DefaultKickTokenHandler implements KickTokenHandler {

    private static final Logger logger = LoggerFactory.getLogger(DefaultKickTokenHandler.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private RedissonClient redissonClient;

    /**
     * This bean is optional; without it, kicks are logged as a warning and not sent.
     */
    @Autowired(required = false)
    private MessagingTemplate messagingTemplate;

    @Override
    public void kick(UserAgent userAgent, UserLoginInfo userLoginInfo) {
        update(userAgent, userLoginInfo, null);
    }

    @Override
    public void replace(UserAgent userAgent, UserLoginInfo userLoginInfo, String oldToken) {
        update(userAgent, userLoginInfo, oldToken);
    }

    /**
     * oldToken null means a new login that may kick; a non-null oldToken means a refresh that only
     * swaps entries.
     */
    private void update(UserAgent userAgent, UserLoginInfo userLoginInfo, String oldToken) {
        Long userId = userLoginInfo.getUserId();
        String onlineKey = String.format("lifecycle:user:online:list:%s", userId);
        // A null agent counts as pc.
        boolean mobile = Objects.nonNull(userAgent) && userAgent.isMobile();
        String field = mobile ? UCenterServerConstant.LIFECYCLE_USER_AGENT_MOBILE_HASH_KEY : UCenterServerConstant.LIFECYCLE_USER_AGENT_PC_HASH_KEY;

        // The lock is per user and shared by both agent types and both operations, so concurrent
        // logins of one user read and rewrite the online hash one at a time.
        Lock lock = redissonClient.getLock(String.format("lifecycle:lock:user:kick:%s", userId));
        boolean result = false;
        try {
            // Waits up to 10 seconds; if the lock is not acquired, error 888888 is raised.
            result = lock.tryLock(10, TimeUnit.SECONDS);
            if (!result) {
                UCenterException.throwException("888888", UCenterServerUtil.translate("888888"));
            }
            Object value = redisTemplate.opsForHash().get(onlineKey, field);
            List<String> tokens = new ArrayList<>();
            if (Objects.nonNull(value)) {
                // tokens that died or were kicked meanwhile leave the list
                for (String token : JsonUtil.readValueToList(String.class, Objects.toString(value))) {
                    // Keeping only living, unseen tokens in stored order preserves oldest-first
                    // order for the kick loop below.
                    if (isLiving(token) && !tokens.contains(token)) {
                        tokens.add(token);
                    }
                }
            }
            String newToken = userLoginInfo.getToken();
            // Example: the list is [A, B] and A is refreshed to C; index 0 gives [C, B], so the
            // refreshed login keeps its age. If A had already dropped out, C is appended instead.
            int index = Objects.isNull(oldToken) ? -1 : tokens.indexOf(oldToken);
            if (index >= 0) {
                tokens.set(index, newToken);
            } else if (!tokens.contains(newToken)) {
                tokens.add(newToken);
            }

            // a refresh replaces a token and kicks nobody
            if (Objects.isNull(oldToken)) {
                int limit = getLimit(userLoginInfo, mobile);
                // Example: the limit is 1, the list is [A] and B logs in, so the list becomes [A,
                // B]. The size is 2, which is more than 1, so A is kicked and [B] is stored. A
                // limit of 0 kicks the new token too.
                while (tokens.size() > limit) {
                    kickToken(tokens.remove(0));
                }
            }

            redisTemplate.opsForHash().put(onlineKey, field, JsonUtil.writeValueAsString(tokens));
            // The whole hash lives as long as a token (default 86400 seconds) from the latest
            // change.
            redisTemplate.expire(onlineKey, Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400")), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            UCenterException.throwException("999999", e.getMessage(), e);
        } finally {
            // Unlocks only when tryLock succeeded, so a timed-out or interrupted wait does not
            // unlock a lock held by someone else.
            if (result) {
                lock.unlock();
            }
        }
    }

    private int getLimit(UserLoginInfo userLoginInfo, boolean mobile) {
        // Root is detected by user name; its default limit is 10 per agent, against 1 for others.
        boolean root = UCenterServerConstant.LIFECYCLE_ROOT_USER.equals(userLoginInfo.getUserInfo().getName());
        String limit;
        if (root) {
            limit = mobile ? ConfigManager.getProperty("lifecycle.user.online.root.mobile.limit", "10")
                    : ConfigManager.getProperty("lifecycle.user.online.root.pc.limit", "10");
        } else {
            limit = mobile ? ConfigManager.getProperty("lifecycle.user.online.mobile.limit", "1")
                    : ConfigManager.getProperty("lifecycle.user.online.pc.limit", "1");
        }
        // The config must be an integer string, or parseInt throws NumberFormatException.
        return Integer.parseInt(limit);
    }

    /**
     * A token is living only if its token info exists and its state equals LIVING; missing info or
     * any other state, such as KICK, counts as dead.
     */
    private boolean isLiving(String token) {
        Object tokenInfoValue = redisTemplate.opsForHash().get(String.format("lifecycle:user:token:info:%s", token), "basic");
        if (StringUtils.isEmpty(tokenInfoValue)) {
            return false;
        }
        TokenInfo tokenInfo = JsonUtil.readValue(Objects.toString(tokenInfoValue), TokenInfo.class);
        return TokenStateEnum.LIVING.getState().equals(tokenInfo.getState());
    }

    private void kickToken(String token) {
        long kickTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.kick.timeout", "300"));
        String tokenKey = String.format("lifecycle:user:token:info:%s", token);
        TokenInfo tokenInfo = JsonUtil.readValue(Objects.toString(redisTemplate.opsForHash().get(tokenKey, "basic")), TokenInfo.class);
        tokenInfo.setState(TokenStateEnum.KICK.getState());
        redisTemplate.opsForHash().put(tokenKey, "basic", JsonUtil.writeValueAsString(tokenInfo));
        // The KICK state stays readable for the kick timeout (default 300 seconds) and then the
        // key expires.
        redisTemplate.expire(tokenKey, kickTimeout, TimeUnit.SECONDS);

        String loginKey = String.format("lifecycle:user:login:info:basic:%s", token);
        Object loginInfoValue = redisTemplate.opsForHash().get(loginKey, "basic");
        // The expiry is set before the null check, so the login info shortens even when it cannot
        // be read.
        redisTemplate.expire(loginKey, kickTimeout, TimeUnit.SECONDS);
        if (StringUtils.isEmpty(loginInfoValue)) {
            return;
        }
        LoginInfo loginInfo = JsonUtil.readValue(Objects.toString(loginInfoValue), LoginInfo.class);
        // Deleting the refresh token info makes DefaultRefreshTokenHandler answer 000005 for this
        // login, so the kicked token cannot be refreshed.
        redisTemplate.delete(String.format("lifecycle:user:refresh:token:info:%s", loginInfo.getRefreshToken()));
        logger.info("kick out: user id: " + loginInfo.getUserId() + "; login id: " + loginInfo.getId());

        NotationDTO notationDTO = new NotationDTO();
        UserNotationDTO userNotationDTO = new UserNotationDTO();
        userNotationDTO.setUserId(loginInfo.getUserId());
        userNotationDTO.setLoginId(loginInfo.getId());
        userNotationDTO.setToken(token);
        notationDTO.setUserNotationDTO(userNotationDTO);
        NotationCommand notationCommand = new NotationCommand();
        notationCommand.setCommand(NotationCommandEnum.KICK.getCommand());
        notationDTO.setCommand(notationCommand);
        notationDTO.setType(NotationEnum.SYSTEM.getType());
        KickMessagingWrapper kickMessagingWrapper = new KickMessagingWrapper(notationDTO);
        // The kick is sent only when a MessagingTemplate bean exists and MessagingManager has info
        // for the wrapper's messaging type; otherwise it is only logged.
        if (Objects.nonNull(messagingTemplate) && Objects.nonNull(MessagingManager.getMessagingInfo(kickMessagingWrapper.getMessagingType()))) {
            messagingTemplate.convertAndSend(kickMessagingWrapper);
        } else {
            logger.warn("not config mq to notify user kick: " + loginInfo.getUserId());
        }
    }
}
