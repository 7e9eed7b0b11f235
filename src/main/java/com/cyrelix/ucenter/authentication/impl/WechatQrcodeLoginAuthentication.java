package com.cyrelix.ucenter.authentication.impl;

import cn.hutool.core.util.BooleanUtil;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.authentication.common.LoginAuthentication;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.wechat.service.WechatService;
import com.cyrelix.ucenter.wechat.service.pojo.WechatPhoneInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The scan of a login QR code by the WeChat mini program: dto.value is the mini program's
 * phone-number code, dto.sign the scene of the QR code. WeChat turns the code into the phone
 * number, which must be a user's phone (lifecycle.user.login.phone.support lets the login find the
 * user by it).
 */
@Component
public class WechatQrcodeLoginAuthentication implements LoginAuthentication {

    @Autowired
    private WechatService wechatService;

    @Autowired
    private UserService userService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Override
    public String authenticate(UserAgent userAgent, UserLoginDTO userLoginDTO) {
        // Off by default. Until it is enabled, every WeChat QR code login is refused.
        if (!BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.wechat.enable", "false"))) {
            UCenterException.throwException("000054", UCenterServerUtil.translate("000054"));
        }
        // The scene must still be live in Redis. Here it is only checked; the post processor is
        // what updates it.
        if (StringUtils.isEmpty(userLoginDTO.getSign())
                || !Boolean.TRUE.equals(redisTemplate.hasKey(String.format("lifecycle:user:wechat:scene:%s", userLoginDTO.getSign())))) {
            UCenterException.throwException("000052", UCenterServerUtil.translate("000052"));
        }
        // value is the mini program's phone-number code, not a phone number.
        WechatPhoneInfo wechatPhoneInfo = wechatService.getPhoneNumber(userLoginDTO.getValue());
        String phone = wechatPhoneInfo.getPurePhoneNumber();
        // The phone must belong to at least one user. More than one user may share it.
        if (StringUtils.isEmpty(phone) || CollectionUtils.isEmpty(userService.selectListByPhone(phone))) {
            UCenterException.throwException("000040", UCenterServerUtil.translate("000040"));
        }
        // The phone, not a user name, is passed on as the login value.
        return phone;
    }
}
