/*
 * Calls the WeChat HTTP API through the injected RestTemplate and caches the access token in
 * Redis. getAccessToken checks the cache first, then takes a Redisson lock and checks again, and
 * fetches a fresh token only on a miss, storing it with a configured lifetime. getPhoneNumber and
 * getQrCode each obtain that token first and pass it as a URI variable. Error responses from those
 * two calls are logged and reported as UCenterException codes with translated messages.
 */
package com.cyrelix.ucenter.wechat.service.impl;

import cn.hutool.core.util.BooleanUtil;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.wechat.WechatProperties;
import com.cyrelix.ucenter.wechat.service.WechatService;
import com.cyrelix.ucenter.wechat.service.dto.WechatCodeDTO;
import com.cyrelix.ucenter.wechat.service.dto.WechatQrcodeDTO;
import com.cyrelix.ucenter.wechat.service.pojo.WechatAccessTokenResult;
import com.cyrelix.ucenter.wechat.service.pojo.WechatPhoneInfo;
import com.cyrelix.ucenter.wechat.service.pojo.WechatPhoneResult;
import com.cyrelix.ucenter.wechat.service.pojo.WechatQrcodeResult;
import com.cyrelix.ucenter.wechat.service.pojo.WechatRGB;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class WechatServiceImpl implements WechatService {

    private Logger logger = LoggerFactory.getLogger(WechatServiceImpl.class);

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private WechatProperties wechatProperties;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Override
    public String getAccessToken() {

        // A cached non-empty token is returned without taking the lock, so a warm cache costs one
        // Redis read.
        String token = redisTemplate.opsForValue().get("lifecycle:user:wechat:token");
        if (!StringUtils.isEmpty(token)) {
            return token;
        }

        // The Redisson lock is shared by every instance using this Redis, so only one of them
        // calls the token endpoint at a time.
        Lock lock = redissonClient.getLock("lifecycle:lock:wechat:token");
        boolean result = false;
        try {
            // Waits up to 10 seconds; on timeout the method returns null, and getPhoneNumber and
            // getQrCode then pass null as the access_token variable.
            result = lock.tryLock(10, TimeUnit.SECONDS);
            if (!result) {
                return null;
            }

            // Re-reads the cache after acquiring the lock, because another holder may have stored
            // a token while this call waited; skipping this would fetch a second token.
            token = redisTemplate.opsForValue().get("lifecycle:user:wechat:token");
            if (!StringUtils.isEmpty(token)) {
                return token;
            }

            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("grant_type", "client_credential");
            uriVariables.put("app_id", wechatProperties.getAppId());
            uriVariables.put("app_secret", wechatProperties.getAppSecret());
            // RestTemplate fills the {name} placeholders from the map, so the app_id and
            // app_secret entries become the appid and secret query parameters.
            WechatAccessTokenResult wechatAccessTokenResult = restTemplate.getForObject("https://api.weixin.qq.com/cgi-bin/token?grant_type={grant_type}&appid={app_id}&secret={app_secret}", WechatAccessTokenResult.class, uriVariables);

            // Lifetime is in seconds, default 5400 (90 minutes); a non-numeric value throws
            // NumberFormatException before anything is cached.
            Long accessTokenTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.wechat.token.timeout", "5400"));
            // Setting the value and its expiry are two separate Redis commands, both issued while
            // the lock is still held.
            redisTemplate.opsForValue().set("lifecycle:user:wechat:token", wechatAccessTokenResult.getToken());
            redisTemplate.expire("lifecycle:user:wechat:token", accessTokenTimeout, TimeUnit.SECONDS);
            return wechatAccessTokenResult.getToken();
        } catch (InterruptedException e) {
            // An interrupted wait is reported as code 999999 with the interruption's message.
            UCenterException.throwException("999999", e.getMessage(), e);
        } finally {
            // Unlocks only when tryLock succeeded, since this thread holds the lock only in that
            // case.
            if (result) {
                lock.unlock();
            }
        }
        return null;
    }

    @Override
    public WechatPhoneInfo getPhoneNumber(String code) {

        //获取token
        String accessToken = this.getAccessToken();

        //调用接口
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("access_token", accessToken);
        uriVariables.put("grant_type", "client_credential");
        WechatCodeDTO wechatCodeDTO = new WechatCodeDTO();
        wechatCodeDTO.setCode(code);
        // Posts the code, wrapped in WechatCodeDTO, as the request body; the token travels only in
        // the query string.
        ResponseEntity<WechatPhoneResult> responseEntity = restTemplate.postForEntity("https://api.weixin.qq.com/wxa/business/getuserphonenumber?access_token={access_token}", wechatCodeDTO, WechatPhoneResult.class, uriVariables);

        //返回结果
        WechatPhoneResult wechatPhoneResult = responseEntity.getBody();
        // Success means an error code of exactly the string "0"; anything else, including a null
        // code, is logged with its message and reported as 000051, translated without a language
        // argument.
        if ("0".equals(wechatPhoneResult.getErrCode())) {
            return wechatPhoneResult.getWechatPhoneInfo();
        } else {
            logger.error("wechat: get phone numer failed, error code: " + wechatPhoneResult.getErrCode() + "; error message: " + wechatPhoneResult.getErrMsg());
            UCenterException.throwException("000051", UCenterServerUtil.translate("000051"));
        }

        return null;
    }

    @Override
    public byte[] getQrCode(String scene) {

        //获取token
        String accessToken = this.getAccessToken();

        //调用接口
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("access_token", accessToken);
        WechatQrcodeDTO wechatQrcodeDTO = new WechatQrcodeDTO();
        wechatQrcodeDTO.setScene(scene);
        //其他参数从配置读取
        wechatQrcodeDTO.setPage(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.page"));
        // Optional settings are read from configuration on every call: check_path defaults to
        // true, and auto_color and hyaline default to false, each parsed by BooleanUtil.toBoolean.
        wechatQrcodeDTO.setCheckPath(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.check_path", "true")));
        wechatQrcodeDTO.setAutoColor(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.auto_color", "false")));
        wechatQrcodeDTO.setHyaline(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.hyaline", "false")));
        String wechatRgbStr = ConfigManager.getProperty("lifecycle.user.wechat.qrcode.rgb");
        // The RGB setting is a JSON object mapped onto WechatRGB; when it is empty the field stays
        // null.
        wechatQrcodeDTO.setWechatRGB(StringUtils.isEmpty(wechatRgbStr) ? null : JsonUtil.readValue(wechatRgbStr, WechatRGB.class));
        wechatQrcodeDTO.setEnvVersion(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.env_version"));
        wechatQrcodeDTO.setWidth(Integer.parseInt(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.width", "430")));
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", "application/json;charset=UTF-8");
        // The DTO is serialised to a JSON string by JsonUtil and sent with an explicit UTF-8 JSON
        // content type.
        HttpEntity<String> httpEntity = new HttpEntity<>(JsonUtil.writeValueAsString(wechatQrcodeDTO), httpHeaders);
        // The body is read as raw bytes because the endpoint answers with either an image or a
        // JSON error.
        ResponseEntity<byte[]> responseEntity = restTemplate.postForEntity("https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token={access_token}", httpEntity, byte[].class, uriVariables);

        //返回结果
        HttpHeaders responseHeaders = responseEntity.getHeaders();
        List<String> list = responseHeaders.get("Content-Type");
        // Only a first Content-Type value exactly equal to image/jpeg counts as success; any other
        // value takes the error branch.
        if ("image/jpeg".equals(list.get(0))) {
            return responseEntity.getBody();
        } else {
            // The error body is decoded as UTF-8 JSON into WechatQrcodeResult. Its error message,
            // rather than a fixed code, is passed to translate for the reported 000053.
            WechatQrcodeResult wechatQrcodeResult = JsonUtil.readValue(new String(responseEntity.getBody(), StandardCharsets.UTF_8), WechatQrcodeResult.class);
            logger.error("wechat: generate qrcode failed, , error code: " + wechatQrcodeResult.getErrCode() + "; error message: " + wechatQrcodeResult.getErrMsg());
            UCenterException.throwException("000053", UCenterServerUtil.translate(wechatQrcodeResult.getErrMsg()));
        }

        return null;
    }
}
