/*
 * Checks a name-and-password login in a fixed order. The name and encrypted password must be
 * present, and the image captcha is consumed. The name must not be locked, the proxy type must be
 * the default one, and the user must exist and be active. Only then is the password decrypted with
 * the private key in Redis and compared with the salted hash. Failed comparisons are counted in
 * Redis per name by countFailure, which may lock the name. A success clears the count and returns
 * the name for the post processor.
 */
package com.cyrelix.ucenter.authentication.impl;

import cn.hutool.core.util.BooleanUtil;
import cn.lannolin.ucenter.constant.LoginProxyEnum;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.utils.JsonUtil;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.nea.util.Tools;
import com.cyrelix.ucenter.authentication.common.LoginAuthentication;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.model.Users;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Login by name and password: the image captcha (lifecycle.user.password.captcha.enable), the
 * password sent encrypted with the public key of getPubKey, checked against USERS.PASSWORDHASH. With
 * lifecycle.user.password.login.fail.max.count above 0, that many failures in a row lock the name for
 * lifecycle.user.password.lock.login.timeout seconds.
 */
@Component
public class PasswordLoginAuthentication implements LoginAuthentication {

    private static final Logger logger = LoggerFactory.getLogger(PasswordLoginAuthentication.class);

    @Autowired
    private UserService userService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Override
    public String authenticate(UserAgent userAgent, UserLoginDTO userLoginDTO) {
        String name = userLoginDTO.getValue();
        if (StringUtils.isEmpty(name)) {
            UCenterException.throwException("000007", UCenterServerUtil.translate("000007"));
        }
        if (StringUtils.isEmpty(userLoginDTO.getPassword())) {
            UCenterException.throwException("000008", UCenterServerUtil.translate("000008"));
        }

        // Runs before the lock check, so even an attempt on a locked name uses up its captcha.
        if (BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.password.captcha.enable", "true"))) {
            checkImageCaptcha(userLoginDTO.getSign(), userLoginDTO.getCaptcha());
        }

        // Written by countFailure; while the key lives, every attempt fails here before the
        // password is looked at.
        String lockKey = String.format("lifecycle:user:lock:login:%s", name);
        if (Boolean.TRUE.equals(redisTemplate.hasKey(lockKey))) {
            UCenterException.throwException("000011", UCenterServerUtil.translate("000011"));
        }

        String proxyType = ConfigManager.getProperty("lifecycle.user.login.authentication.proxy.type", "default");
        // Only the default proxy type is handled by this class; any other configured type fails
        // every password login with 000013.
        if (LoginProxyEnum.DEFAULT != LoginProxyEnum.parse(proxyType)) {
            logger.error("login proxy type not supported here: " + proxyType);
            UCenterException.throwException("000013", UCenterServerUtil.translate("000013"));
        }

        // 000036 for an unknown name, 000034 for a user that is not internal
        userService.checkUserExist(name);
        Users users = userService.selectByName(name);
        // With false as the default, a user whose active flag is not a clear yes is refused.
        if (!Tools.getYesNo(users.getIsActive(), false)) {
            UCenterException.throwException("000036", UCenterServerUtil.translate("000036"));
        }

        String password = decryptPassword(userLoginDTO.getPassword());
        // PwdEncryptor hashes PWDRAND followed by the password
        String token = Objects.toString(users.getPwdRand(), "") + password;
        // A user without a stored hash fails like a wrong password, and the failure is counted.
        if (StringUtils.isEmpty(users.getPasswordHash()) || !UCenterServerUtil.checkPassword(token, users.getPasswordHash())) {
            countFailure(name, lockKey);
            UCenterException.throwException("000006", UCenterServerUtil.translate("000006"));
        }
        // Clearing the counter on success means only failures in a row add up to a lock.
        redisTemplate.delete(String.format("lifecycle:user:login:fail:%s", name));
        return name;
    }

    /**
     * The captcha of the sign is used once, matched ignoring case.
     */
    private void checkImageCaptcha(String sign, String captcha) {
        if (StringUtils.isEmpty(sign) || StringUtils.isEmpty(captcha)) {
            UCenterException.throwException("000009", UCenterServerUtil.translate("000009"));
        }
        String key = String.format("lifecycle:user:captcha:image:%s", sign);
        // The stored captcha is read and then deleted before it is compared, so a wrong guess also
        // uses it up and a sign can never be tried twice.
        String value = redisTemplate.opsForValue().get(key);
        redisTemplate.delete(key);
        if (StringUtils.isEmpty(value)) {
            UCenterException.throwException("000010", UCenterServerUtil.translate("000010"));
        }
        UserCaptchaSignature userCaptchaSignature = JsonUtil.readValue(value, UserCaptchaSignature.class);
        if (!captcha.equalsIgnoreCase(userCaptchaSignature.getCaptcha())) {
            UCenterException.throwException("000010", UCenterServerUtil.translate("000010"));
        }
    }

    private String decryptPassword(String password) {
        // A single key pair kept in Redis serves all logins; if it has expired or was never made,
        // the login fails with 999999.
        String privateKey = redisTemplate.opsForValue().get("lifecycle:user:key:private");
        if (StringUtils.isEmpty(privateKey)) {
            UCenterException.throwException("999999", "no key pair: get the public key first");
        }
        try {
            return new String(UCenterServerUtil.decryptByRSA(privateKey, password), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("password not decrypted: " + e.getMessage());
            UCenterException.throwException("000006", UCenterServerUtil.translate("000006"));
            return null;
        }
    }

    private void countFailure(String name, String lockKey) {
        // The default of -1, or any value of 0 or less, turns off counting and locking.
        int maxCount = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.password.login.fail.max.count", "-1"));
        if (maxCount <= 0) {
            return;
        }
        long timeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.password.lock.login.timeout", "300"));
        String failKey = String.format("lifecycle:user:login:fail:%s", name);
        // increment starts a missing counter at 1, and the expiry is renewed on each failure, so
        // the counter lives for timeout seconds after the last failure.
        Long count = redisTemplate.opsForValue().increment(failKey);
        redisTemplate.expire(failKey, timeout, TimeUnit.SECONDS);
        // Example with max 3 and timeout 300: failures one and two leave the counter at 1 and 2;
        // the third reaches 3, locks the name for 300 seconds with the value "3", and deletes the
        // counter so counting restarts from zero after the lock.
        if (Objects.nonNull(count) && count >= maxCount) {
            redisTemplate.opsForValue().set(lockKey, String.valueOf(count), timeout, TimeUnit.SECONDS);
            redisTemplate.delete(failKey);
        }
    }
}
