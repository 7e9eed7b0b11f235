/*
 * Finishes a SAML login by taking the principal that Spring Security already holds in its context
 * and turning it into a platform login through the SAML LoginAuthentication and
 * LoginPostProcessor. The steps run in a fixed order: enable-flag check, authentication,
 * post-processing, CSyslog insert, redirect. Target URLs come from SAMLProperties. On success the
 * token travels as a query parameter; on failure an error_message parameter does.
 */
package com.cyrelix.ucenter.saml.controller;

import cn.hutool.core.net.URLEncodeUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.lannolin.ucenter.accessor.impl.LoginInfo;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.LogEnum;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.authentication.common.LoginAuthentication;
import com.cyrelix.ucenter.authentication.processor.LoginPostProcessor;
import com.cyrelix.ucenter.factory.LoginAuthenticationFactory;
import com.cyrelix.ucenter.factory.LoginPostProcessorFactory;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.mapper.CSyslogMapper;
import com.cyrelix.ucenter.model.CSyslog;
import com.cyrelix.ucenter.saml.SAMLProperties;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/saml")
public class SAMLController {

    private static final Logger logger = LoggerFactory.getLogger(SAMLController.class);

    /**
     * required = false lets the context start without a SAMLProperties bean, yet confirm reads
     * every redirect URL from this field.
     */
    @Autowired(required = false)
    private SAMLProperties samlProperties;
    @Resource
    private CSyslogMapper cSyslogMapper;

    @RequestMapping("/confirm")
    public String confirm() {

        // The "false" default is passed to the config lookup, so SAML login is enabled only when
        // the stored value is one that Hutool reads as true.
        boolean samlLoginFlag =
                BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.saml.enable", "false"));

        if (!samlLoginFlag){
            // A disabled SAML login is rejected with error code 000055 and its translated message.
            UCenterException.throwException("000055",
                    UCenterServerUtil.translate("000055" ));
        }

        // The principal name from the current security context is the only user input; confirm
        // reads no request parameters.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String currentPrincipalName = authentication.getName();

        // An empty name skips the login and falls through to the plain redirect at the end.
        if (!StringUtils.isEmpty(currentPrincipalName)){

            // The log row is prepared before authenticating, so the success and failure branches
            // only set its message and insert it.
            CSyslog cSyslog = new CSyslog();
            cSyslog.setModule("用户中心");
            cSyslog.setOperator(currentPrincipalName);
            cSyslog.setRemoteHost(UCenterServerUtil.getRemoteHost());
            cSyslog.setSubmodule(LogEnum.LOGIN.getMethod());
            cSyslog.setCreationdate(new Date());
            cSyslog.setAdClientId(37L);

            try {

                LoginAuthentication loginAuthentication =
                        LoginAuthenticationFactory.getLoginAuthentication(LoginEnum.SAML);
                UserAgent userAgent = UCenterServerUtil.getUserAgent();

                UserLoginDTO userLoginDTO = new UserLoginDTO();
                userLoginDTO.setValue(currentPrincipalName);
                userLoginDTO.setType(LoginEnum.SAML.getValue());

                String value = loginAuthentication.authenticate(userAgent, userLoginDTO);

                LoginPostProcessor loginPostProcessor =
                        LoginPostProcessorFactory.getLoginPostProcessor(LoginEnum.SAML);
                UserLoginInfo userLoginInfo = loginPostProcessor.post(value, userLoginDTO, userAgent);
                LoginInfo loginInfo = userLoginInfo.getLoginInfo();
                cSyslog.setMessage("success; " +
                        "login type: " + userLoginDTO.getType() +
                        ", login name: " + loginInfo.getLoginName() +
                        ", login info name: " + loginInfo.getName() +
                        ", login id: " + loginInfo.getId() +
                        ", user id: " + loginInfo.getUserId());
                // The success row is inserted before the redirect is built; if this insert throws,
                // the catch block records and reports the attempt as a login failure.
                cSyslogMapper.insertSelective(cSyslog);
                return "redirect:" + samlProperties.getSuccessRedirectUrl() + "?token=" + userLoginInfo.getToken();

            }catch (Exception e){

                // Every exception from the factories, authentication, post-processing or the
                // success insert ends here; its message is logged, stored in the row and sent back
                // URL-encoded.
                logger.error(e.getMessage(), e);
                cSyslog.setMessage("failed; name: " + currentPrincipalName + ", login type: " +
                        LoginEnum.SAML.getValue() + ", reason: " + e.getMessage());
                cSyslogMapper.insertSelective(cSyslog);
                // Failures prefer failRedirectUrl. If it is empty they go to the success URL
                // instead, for example a success URL of "/home" gives "/home?error_message="
                // followed by the encoded text.
                if (!StringUtils.isEmpty(samlProperties.getFailRedirectUrl())){
                    return "redirect:" + samlProperties.getFailRedirectUrl() + "?error_message=" +
                            URLEncodeUtil.encode(e.getMessage());
                }
                return "redirect:" + samlProperties.getSuccessRedirectUrl() + "?error_message=" +
                        URLEncodeUtil.encode(e.getMessage());
            }

        }

        // This is reached only when the principal name is empty. It redirects without any query
        // parameter, again preferring failRedirectUrl.
        if (!StringUtils.isEmpty(samlProperties.getFailRedirectUrl())){
            return  "redirect:" + samlProperties.getFailRedirectUrl();
        }

        return "redirect:" + samlProperties.getSuccessRedirectUrl();
    }
}
