package com.cyrelix.ucenter.filter;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.manager.UserManager;
import cn.lannolin.ucenter.service.UCenterBaseService;
import cn.lannolin.ucenter.service.UCenterExtensionService;
import cn.lannolin.ucenter.utils.WebUtil;

import com.cyrelix.nea.core.control.web.SessionUtils;
import com.cyrelix.nea.core.util.CookieKeys;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Puts the user-centre login of the request into UserManager for the time of the request.
 * The token is found as the portal finds it (attribute or header or parameter "token", then the
 * cookies SSOTOKEN and the local token cookie); a living token is checked and, near its end,
 * refreshed by UCenterBaseService, the new token then answered in the response header "token". A
 * request without a token may carry an IAM ticket ("ticket"), checked against the request path by
 * UCenterExtensionService. The request attribute "path" is always the path of this request.
 */
public class UCenterServerFilter implements Filter {

    private final UCenterBaseService uCenterBaseService;

    private final UCenterExtensionService uCenterExtensionService;

    public UCenterServerFilter(UCenterBaseService uCenterBaseService, UCenterExtensionService uCenterExtensionService) {
        this.uCenterBaseService = uCenterBaseService;
        this.uCenterExtensionService = uCenterExtensionService;
    }

    /**
     * Order: path, then token, then the request binding, then the login; the login and any binding
     * made here are undone after the chain.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // set here so that a client cannot choose the path a ticket is checked against
        String path = request.getServletPath() + (Objects.isNull(request.getPathInfo()) ? "" : request.getPathInfo());
        // Overwrites any "path" attribute set before this filter.
        request.setAttribute("path", path);

        String token = findToken(request);
        if (!StringUtils.isEmpty(token)) {
            // Lets a token found only in a cookie be read later under "token" like one sent
            // directly.
            request.setAttribute("token", token);
        }

        // the services read the request through RequestContextHolder
        boolean bound = Objects.isNull(RequestContextHolder.getRequestAttributes());
        if (bound) {
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        }
        try {
            UserLoginInfo userLoginInfo = null;
            if (!StringUtils.isEmpty(token)) {
                userLoginInfo = uCenterBaseService.getUserLoginInfoNoCheck();
                // A token that differs from the one sent means it was refreshed; the client learns
                // it from the header.
                if (Objects.nonNull(userLoginInfo) && !token.equals(userLoginInfo.getToken())) {
                    response.setHeader("token", userLoginInfo.getToken());
                }
            }
            // a ticket login has no token info: only for requests without a token
            if (StringUtils.isEmpty(token) && !StringUtils.isEmpty(WebUtil.getAttribute(request, "ticket"))) {
                userLoginInfo = uCenterExtensionService.getUserLoginInfoNoCheck();
            }
            // Sets null when there was neither a token nor a ticket, or the token gave no login.
            UserManager.setUserLoginInfo(userLoginInfo);

            chain.doFilter(request, response);
        } finally {
            // The thread may serve the next request, so the login must not stay behind.
            UserManager.removeUserLoginInfo();
            if (bound) {
                RequestContextHolder.resetRequestAttributes();
            }
        }
    }

    /**
     * The attribute, header or parameter wins over cookies, and SSOTOKEN over the local cookie;
     * null when none is found.
     */
    private String findToken(HttpServletRequest request) {
        String token = WebUtil.getAttribute(request, "token");
        if (StringUtils.isEmpty(token)) {
            Cookie cookie = CookieKeys.getCookieObj(request, "SSOTOKEN");
            if (Objects.isNull(cookie)) {
                cookie = CookieKeys.getCookieObj(request, SessionUtils.getLocalTokenCookieName(request));
            }
            token = Objects.isNull(cookie) ? null : cookie.getValue();
        }
        return token;
    }
}
