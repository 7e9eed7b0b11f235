package com.cyrelix.ucenter.authentication.impl;

import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.authentication.common.LoginAuthentication;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * SAML login (inner use, from SAMLController): the identity provider has already authenticated the
 * principal, whose name (dto.value) must be a user here.
 */
@Component
public class SamlLoginAuthentication implements LoginAuthentication {

    @Autowired
    private UserService userService;

    @Override
    public String authenticate(UserAgent userAgent, UserLoginDTO userLoginDTO) {
        // dto.value is the principal name the identity provider gave.
        String name = userLoginDTO.getValue();
        if (StringUtils.isEmpty(name)) {
            UCenterException.throwException("000007", UCenterServerUtil.translate("000007"));
        }
        // No password is checked here. The name only has to exist as a user; unknown and
        // non-internal names throw.
        userService.checkUserExist(name);
        return name;
    }
}
