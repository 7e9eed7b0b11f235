/*
 * Records a WeChat QR code scan instead of logging in. post takes a Redisson lock named after the
 * scene so that concurrent scans of one scene update its Redis entry one at a time. It reads the
 * scene object, marks it scanned with the phone number given by the authentication, and stores it
 * again with the scanned timeout. It returns null because the waiting page completes the login by
 * polling.
 */
package com.cyrelix.ucenter.authentication.processor.impl;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.utils.JsonUtil;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.wechat.service.pojo.WechatSceneObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The scan of a login QR code by the WeChat mini program: marks the scene (dto.sign) scanned with
 * the phone number, for lifecycle.user.wechat.qrcode.scanned.timeout seconds. The login itself is
 * made when the page polls UCenterBaseService.checkLogin, so post returns null.
 */
@Component
public class WechatQrcodeLoginPostProcessor extends AbstractLoginPostProcessor {

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private RedissonClient redissonClient;

    @Override
    public UserLoginInfo post(String value, UserLoginDTO userLoginDTO, UserAgent userAgent) {
        String sign = userLoginDTO.getSign();
        String sceneKey = String.format("lifecycle:user:wechat:scene:%s", sign);
        // A separate key from the scene entry, so locking does not touch the scene data.
        Lock lock = redissonClient.getLock(String.format("lifecycle:lock:wechat:scene:%s", sign));
        boolean result = false;
        try {
            // Waits up to 10 seconds for another scan of the same scene to finish; if the lock is
            // still busy, the scan fails with 888888.
            result = lock.tryLock(10, TimeUnit.SECONDS);
            if (!result) {
                UCenterException.throwException("888888", UCenterServerUtil.translate("888888"));
            }
            String sceneStr = redisTemplate.opsForValue().get(sceneKey);
            // The scene may have expired after the authentication checked it, so its absence is
            // checked again under the lock.
            if (StringUtils.isEmpty(sceneStr)) {
                UCenterException.throwException("000052", UCenterServerUtil.translate("000052"));
            }
            WechatSceneObject wechatSceneObject = JsonUtil.readValue(sceneStr, WechatSceneObject.class);
            wechatSceneObject.setScan(true);
            wechatSceneObject.setPhoneNumber(value);
            // Writing the entry again replaces its earlier expiry with the scanned timeout, 60
            // seconds by default, counted from the scan.
            redisTemplate.opsForValue().set(sceneKey, JsonUtil.writeValueAsString(wechatSceneObject),
                    Long.parseLong(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.scanned.timeout", "60")), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt while waiting for the lock is reported as a general 999999 error
            // carrying the cause.
            UCenterException.throwException("999999", e.getMessage(), e);
        } finally {
            // Only a lock that was acquired is released; result stays false when tryLock timed out
            // or was interrupted.
            if (result) {
                lock.unlock();
            }
        }
        return null;
    }
}
