/*
 * Spring MVC interceptor that logs each request's URI, method and headers, then decides per
 * handler whether a task access token is required. Handlers declared by a class in
 * TaskConstant.TASK_BEANS must carry a request parameter that AESUtil decrypts to the configured
 * accessToken. Failing that check throws a RuntimeException. Handlers declared by a class in
 * CLASSES, and handler methods named in METHODS, skip the check. Every path through preHandle
 * returns true, so the token check is the only thing here that stops a request.
 */
package com.cyrelix.embed.interceptor;

import com.cyrelix.task.constant.TaskConstant;
import com.cyrelix.task.util.AESUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class AuthenticationInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);
    /**
     * The configured value is compared with the decrypted token, and the text after the colon is
     * used when the property is absent.
     */
    @Value("${task.server.accessToken:ACCESS_TOKEN_PLACEHOLDER}")
    private String accessToken;
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        log.info("请求地址：url = {}，请求方法：method = {}", request.getRequestURI(), request.getMethod());
        Enumeration<?> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = (String) headerNames.nextElement();
            String value = request.getHeader(key);
            log.debug("key = {}，value = {}", key, value);
        }

        // Only controller methods arrive as HandlerMethod; other handler types, such as static
        // resource handlers, go straight to the URL loop.
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            Method method = handlerMethod.getMethod();
            String declarName = method.getDeclaringClass().getName();
            // 指定的method不拦截
            if (StringUtils.isNotBlank(method.getName()) && METHODS.contains(method.getName())) {
                return true;
            }
            //指定的类不拦截
            if (StringUtils.isNotBlank(declarName)) {
                if (CLASSES.contains(declarName)) {
                    return true;
                }
                if (TaskConstant.TASK_BEANS.contains(declarName)) {
                    valTaskAccessToken(request);
                    return true;
                }
            }
        }
        // 指定的url直接过滤
        for (String url : URLS) {
            // contains() already covers endsWith(); for example
            // "/swagger-resources/configuration/ui" matches through "swagger-resources".
            if (request.getRequestURI().endsWith(url) || request.getRequestURI().contains(url)) {
                return true;
            }
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        HandlerInterceptor.super.postHandle(request, response, handler, modelAndView);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        HandlerInterceptor.super.afterCompletion(request, response, handler, ex);
    }

    /**
     * A missing or empty parameter, or a token that does not decrypt to accessToken, throws here
     * and aborts the request before the handler runs.
     */
    private void valTaskAccessToken(HttpServletRequest request) {
        // 从请求中获取访问令牌
        String token = request.getParameter("ACTUATOR_TOKEN_HEADER");
        if (StringUtils.isEmpty(token)) {
            log.debug("没有权限访问，token = {}", token);
            throw new RuntimeException("Access Denied!!!");
        }
        // 解密访问令牌
        String decryptAccessToken = AESUtil.decryptToken(token);
        if (!accessToken.equals(decryptAccessToken)) {
            log.debug("没有权限访问，token = {}", token);
            throw new RuntimeException("Access Denied!!!");
        }
    }

    /**
     * These lists are filled once at class load by the static block, and CLASSES holds fully
     * qualified names compared with the handler's declaring class.
     */
    private static final List<String> CLASSES = new ArrayList<>();
    private static final List<String> METHODS = new ArrayList<>();
    private static final List<String> URLS = new ArrayList<>();

    static {
        CLASSES.add("com.cyrelix.embed.config.WebMvcConfig");
        CLASSES.add("com.cyrelix.embed.config.SwaggerConfig");

        URLS.add(".html");
        URLS.add(".js");
        URLS.add(".css");
        URLS.add("swagger-resources");
    }

}
