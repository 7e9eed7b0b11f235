/*
 * Holds the shared web configuration as static members: fixed integer codes and URL paths, mutable
 * static settings with defaults, a concurrent map of Configurations keyed by string, and two lists
 * that the static initializer fills once when the class loads.
 */
package com.cyrelix.config;

import com.cyrelix.nea.util.Configurations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Constant {

    /**
     * GET_TOKEN, PASS and VAL_TOKEN are distinct int codes 1, 2 and 3.
     */
    public static final int GET_TOKEN = 1;
    public static final int PASS = 2;
    public static final int VAL_TOKEN = 3;
    /**
     * The same path as CHECK_TOKEN_URL, but without the leading slash.
     */
    public static final String TOKEN_URL = "user/token";
    // 需要转发的静态资源URL
    public static final List<String> URLS = new ArrayList<>();
    /**
     * Holds only CHECK_TOKEN_URL after the static block runs.
     */
    public static final List<String> USER_URLS = new ArrayList<>();
    /**
     * ConcurrentHashMap throws NullPointerException on a null key or value.
     */
    public static final Map<String,Configurations> CONFIGURATIONS = new ConcurrentHashMap<>();
    public final static String PORTAL_URL = "/nea/core/portal/portal.jsp";
    public final static String HOME_URL = "/console/#/home";
    public static final String DO_URL = "/servlets/binserv/Do";
    public static final String PORTAL_EXECUTE_URL = "/portal/execute";
    public static final String TEST_PORTAL_EXECUTE_URL = "/self/test/portal/execute";
    public static final String INNER_PORTAL_EXECUTE_URL = "/inner/portal/execute";
    public static final String CHECK_TOKEN_URL = "/user/token";
    public static final String DO_BAD_URL = "/do/bad/request";
    public static final String DO_DEFAULT_PAGE_URLS = "/do/default/page/request";
    public static final String CONF = "conf";
    public static final String I18N = "i18n";
    public static final String PROPERTIES = ".properties";
    public static final String LANGUAGE = "Language-ext_";
    public static final String MESSAGE = "message_";
    public static final String ZH_CN = "zh_CN";
    public static final String LANGUAGE_VALUE = "LANGUAGE_VALUE";
    public static final String USER_ID_VALUE = "USER_ID_VALUE";
    public static final String TOKEN_VALUE = "TOKEN_VALUE";

    /**
     * These fields are not final, so any code can reassign them; those without an initializer stay
     * null until set.
     */
    public static String nea;
    public static String portalUrl = PORTAL_URL;
    public static String loginUrl = "/console/#/login"; // 登录页面
    public static String homeUrl = HOME_URL;// 默认首页
    public static String supportPrefixRequestUrl; // 支持的请求前缀
    public static String isPortalExecute;
    public static String isValToken; // 是否校验TOKEN
    public static String valTokenUrl; // 需要校验TOKEN的URL
    public static String configUrl;//需要前台配置的URL
    public static String badUrls;//不合法的URL
    /**
     * This is a Boolean object, so it can be null, and unboxing a null value throws
     * NullPointerException.
     */
    public static Boolean isValLicense;//需要校验license
    public static String noCacheUrls;//不缓存的URL
    public static String defaultPageUrls;//需要处理的默认页面URL

    static {
        // Each entry keeps its leading dot, and the list keeps this insertion order.
        URLS.add(".jsp");
        URLS.add(".html");
        URLS.add(".js");
        URLS.add(".css");
        URLS.add(".png");
        URLS.add(".gif");
        URLS.add(".psd");
        URLS.add(".ico");
        URLS.add(".woff");
        URLS.add(".woff2");
        URLS.add(".svg");
        // This adds the slash-prefixed form of the token path.
        USER_URLS.add(Constant.CHECK_TOKEN_URL);
    }

}
