/*
 * Static helpers for the user-center server. They read values from the current servlet request
 * through Spring's RequestContextHolder and resolve a locale to translate message codes. They also
 * decrypt RSA data, check passwords and build a captcha signature from request data. Another
 * helper produces SQL selecting the ids of table rows the current user may read. Request-based
 * methods return null when no request is bound to the calling thread. Every translate overload
 * goes through getUserLocale.
 */
package com.cyrelix.ucenter.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.manager.UserManager;
import cn.lannolin.ucenter.utils.WebUtil;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.pwd.PwdEncryptor;
import com.cyrelix.nea.core.util.MessagesHolder;

import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class UCenterServerUtil {

    public static UserAgent getUserAgent() {

        // Request attributes are bound only to the thread serving an HTTP request; on other
        // threads this is null, and the method returns null instead of failing.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (Objects.isNull(servletRequestAttributes)) {
            return null;
        }
        HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();

        return WebUtil.getUserAgent(httpServletRequest);
    }

    public static String getRemoteHost() {

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (Objects.isNull(servletRequestAttributes)) {
            return null;
        }
        HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();

        return WebUtil.getRemoteHost(httpServletRequest);
    }

    /**
     * Same lookup as getAttribute("token"); getTicket below does the same for "ticket".
     */
    public static String getToken() {

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (Objects.isNull(servletRequestAttributes)) {
            return null;
        }
        HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();

        return WebUtil.getAttribute(httpServletRequest, "token");
    }

    public static String getTicket() {

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (Objects.isNull(servletRequestAttributes)) {
            return null;
        }
        HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();

        return WebUtil.getAttribute(httpServletRequest, "ticket");
    }

    public static String getAttribute(String attribute) {

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (Objects.isNull(servletRequestAttributes)) {
            return null;
        }
        HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();
        return WebUtil.getAttribute(httpServletRequest, attribute);
    }

    public static String getRequestPath() {

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (Objects.isNull(servletRequestAttributes)) {
            return null;
        }
        HttpServletRequest httpServletRequest = servletRequestAttributes.getRequest();

        // The servlet path excludes the context path, so it is stable across deployment paths.
        return httpServletRequest.getServletPath();
    }

    /**
     * Overloads taking a language use it first; the others pass null, so the user or context
     * locale is used.
     */
    public static String translate(String language, String code, Object[] params) {
        return MessagesHolder.getInstance().getResources().getMessage(getUserLocale(language), code, params);
    }

    public static String translate(String language, String code) {
        return MessagesHolder.getInstance().getResources().getMessage(getUserLocale(language), code);
    }

    public static String translate(String code, Object[] params) {
        return MessagesHolder.getInstance().getResources().getMessage(getUserLocale(null), code, params);
    }

    public static String translate(String code) {
        return MessagesHolder.getInstance().getResources().getMessage(getUserLocale(null), code);
    }

    /**
     * An explicit language wins: "en_US" returns en_US at once. With null or empty input,
     * parseLocaleString yields null, so the context locale is taken. A logged-in user whose
     * language is "zh_CN" then overrides it to zh_CN.
     */
    public static Locale getUserLocale(String language) {

        Locale locale = StringUtils.parseLocaleString(language);

        if (Objects.nonNull(locale)) {
            return locale;
        }
        locale = LocaleContextHolder.getLocale();

        // The user's language replaces the context locale only when it parses to a locale; a
        // missing login or blank language keeps the context value.
        UserLoginInfo userLoginInfo = UserManager.getUserLoginInfo();
        if (Objects.nonNull(userLoginInfo)) {
            Locale userLocale = StringUtils.parseLocaleString(userLoginInfo.getLanguage());
            if (Objects.nonNull(userLocale)) {
                locale = userLocale;
            }
        }

        return locale;
    }


    public static byte[] decryptByRSA(String privateKey, String data) {

        // Only the private key is supplied, so only private-key decryption is used; input is
        // Base64 text and the raw plaintext bytes are returned for the caller to decode.
        RSA rsa = new RSA(privateKey, null);

        return rsa.decrypt(Base64.decode(data), KeyType.PrivateKey);
    }


    public static boolean checkPassword(String password, String passwordHash) {
        return PwdEncryptor.checkPasswordToken(password, passwordHash);
    }


    /**
     * Binds the captcha and name to the requester's user agent and remote host; outside a request
     * both of those are null.
     */
    public static UserCaptchaSignature generateUserCaptchaSignature(String captcha, String name) {

        UserCaptchaSignature userCaptchaSignature = new UserCaptchaSignature();

        userCaptchaSignature.setUserAgent(getUserAgent());
        userCaptchaSignature.setCaptcha(captcha);
        userCaptchaSignature.setHost(getRemoteHost());
        userCaptchaSignature.setName(name);

        return userCaptchaSignature;
    }

    /**
     * Requires the thread schema "main", else calls throwException with code 999999. Read access
     * is bit 1 of the table permission: 5 (binary 101) passes, 4 (binary 100) does not. With
     * access it builds SQL selecting only the table's primary key under the user's security
     * filter. Without access it returns a query that matches no rows.
     */
    public static String getUserPermissionSql(String tableName) {

        if (!"main".equals(Database.getInstance().getLocalThreadSchema())) {
            UCenterException.throwException("999999", "UserCenter must set schema=main in http header");
        }

        Table table = TableManager.getInstance().findTable(tableName);
        UserWebImpl userWeb = CustomerHttpSessionFilter.getUserWeb();

        // bit 1: read permission
        if ((userWeb.getPermission(table)&1)==1) {

            try {

                QueryEngine engine = QueryEngine.getInstance();
                QueryRequestImpl query = engine.createRequest(userWeb.getSession());

                query.setMainTable(table.getId());
                query.addSelection(table.getPrimaryKey().getId());

                // The filter level 1 matches the read bit tested above, so only rows the user may
                // read are selected.
                query.addParam(SecurityUtils.getSecurityFilter(table.getName(), 1, userWeb.getUserId(), userWeb.getSession()));

                return query.toSQL();

            } catch (QueryException e) {
                UCenterException.throwException("999999", e.getMessage(), e);
            }
        }

        // Keeps the same single id column as the filtered query, but 1 != 1 is never true, so
        // callers get no rows instead of an error.
        return "select id from "+table.getName()+" where 1 != 1";
    }

    public static String getServerUrl() {

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        if (Objects.nonNull(servletRequestAttributes)) {

            HttpServletRequest request = servletRequestAttributes.getRequest();

            String agreement = request.getScheme();
            String serverName = request.getServerName();
            int port = request.getServerPort();
            String contextPath = request.getContextPath();

            final String url = "%s://%s%s";

            String portStr = "";
            // The port is left out only when it is 80, so port 443 still appears as :443.
            if (port != 80) {
                portStr = portStr + ":" + port;
            }

            return String.format(url, agreement, serverName, portStr);
        }

        // No request is bound to this thread, so no URL can be built.
        return null;
    }

}
