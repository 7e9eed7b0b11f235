/*
 * Static helpers for servlet filters that route each request by its URI, mostly by forwarding it
 * through a request dispatcher or passing it down the filter chain. A boolean result of true means
 * the request was already forwarded or answered, and the caller must stop. All routing reads
 * shared static settings on Constant (path lists, comma-separated URL lists, the language
 * configuration map). getRequest and getSession go through RequestContextHolder, so they only work
 * on a thread with a request bound to it.
 */
package com.cyrelix.config;

import com.cyrelix.nea.core.control.web.filter.dto.UserCenterLogin;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.Configurations;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ConfigUtil {
    private static final Logger log = LoggerFactory.getLogger(ConfigUtil.class);

    /**
     * Cuts Constant.nea just before its last "conf" (the -1 drops the separator before it), then
     * appends the I18N folder and type+name+".properties". For example, a nea of "/opt/app/conf/x"
     * gives "/opt/app" + separator + I18N + separator + type + name + ".properties". A nea without
     * "conf" makes the end index -2, and substring throws.
     */
    public static String getFilePath(String type,String name){
        return Constant.nea.substring(0,Constant.nea.lastIndexOf("conf")-1)
                + File.separator + Constant.I18N + File.separator
                + type
                + name
                + ".properties";
    }

    public static ServletRequestAttributes getRequestAttributes(){
        return (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    }
    public static HttpServletRequest getRequest(){
        return getRequestAttributes().getRequest();
    }
    public static HttpSession getSession(){
        return getRequest().getSession();
    }

    /**
     * Answers only when the request attribute stored under DO_URL equals DO_URL itself; otherwise
     * it writes nothing and returns false. The message must be a JSON object with an integer
     * "code", or JSONObject throws. For example, {"code":-1} is written as
     * {"code":"000001","msg":"fail","body":{"code":-1}} after translation for the locale.
     */
    public static boolean setMessage(HttpServletRequest request, HttpServletResponse response, String message, Locale locale) throws Exception {
        Object obj = request.getAttribute(Constant.DO_URL);
        if (null!=obj && Constant.DO_URL.equals(obj)) {
            String code = "\"000000\"";
            String msg = "\"success\"";
            JSONObject jt = new JSONObject(message);
            if(jt.getInt("code")<0){
                code = "\"000001\"";
                msg = "\"fail\"" ;
            }
            message = "{\"code\":"+code+",\"msg\":"+msg+",\"body\":"+message+"}";
            message = MessagesHolder.getInstance().translateMessage(message ,locale);
            PrintWriter out = response.getWriter();
            out.print(message);
            return true;
        }
        return false;
    }

    /**
     * Falls back to ZH_CN when there is no login or no language, and in that case no token
     * attribute is set on the request.
     */
    public static void setLanguage(UserCenterLogin userCenterLogin){
        String language = Constant.ZH_CN;
        if (null!=userCenterLogin && null != userCenterLogin.getLanguage()){
            language = userCenterLogin.getLanguage();
            getRequest().setAttribute(Constant.TOKEN_VALUE,userCenterLogin.getToken());
        }
        getSession().setAttribute(Constant.LANGUAGE_VALUE, language);
        log.info("LANGUAGE_VALUE = {}",getSession().getAttribute(Constant.LANGUAGE_VALUE));
    }
    /**
     * Forwards on one of two URI rules. A URI under the support prefix loses its first segment,
     * because indexOf("/",1) finds the second slash, so "/pre/api/x" becomes "/api/x". A portal
     * execute URI is forwarded to the fixed inner URL instead, whatever follows the prefix.
     */
    public static boolean supportPrefixRequest(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String path = httpRequest.getRequestURI();
        if (path.startsWith(Constant.supportPrefixRequestUrl)){
            path = path.substring(path.indexOf("/",1));
            // 处理支持添加前缀的请求
            log.info("处理支持添加前缀的请求URL: {}",path);
            httpRequest.getRequestDispatcher(path).forward(request, response);
            return true;
        }else if(new Boolean(Constant.isPortalExecute) && path.startsWith(Constant.PORTAL_EXECUTE_URL)){
            path = Constant.INNER_PORTAL_EXECUTE_URL;
            // 处理同域的请求
            log.info("处理同域的请求URL: {}",path);
            httpRequest.getRequestDispatcher(path).forward(request, response);
            return true;
        }
        return false;
    }

    /**
     * CONFIGURATIONS holds a single entry under LANGUAGE_VALUE, so each load replaces the language
     * configuration for every caller, not just this session. A null load keeps the previous one,
     * and without a session language nothing changes.
     */
    public static void loadLanguage(){
        Object language = getSession().getAttribute(Constant.LANGUAGE_VALUE);
        if (null != language) {
            LoadMessageResources loadMessageResource = (LoadMessageResources) Resources.getBean("loadMessageResources");
            Configurations cfs = loadMessageResource.loadLanguage(language.toString());
            log.info("loadLanguage configurations = {}",cfs);
            if (null!= cfs) {
                Constant.CONFIGURATIONS.put(Constant.LANGUAGE_VALUE, cfs);
            }
        }
    }

    /**
     * Maps the three excludeUrls outcomes. GET_TOKEN forwards to the same path, PASS continues the
     * chain, and VAL_TOKEN returns false so the caller must validate the token itself.
     */
    public static boolean valToken(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String path = httpRequest.getRequestURI();
        log.info("请求的URL: {}",path);
        int result = ConfigUtil.excludeUrls(path);
        if (Constant.GET_TOKEN==result){
            // 获取Token
            log.info("获取Token的URL: {}",path);
            httpRequest.getRequestDispatcher(path).forward(request, response);
            return true;
        }else if(Constant.PASS==result){
            chain.doFilter(request, response);
            return true;
        }
        return false;
    }

    /**
     * Path parameters are stripped first so a suffix such as ";jsessionid=1" cannot hide the
     * extension or the token URL. The extension comes from the last segment only, so "/a/b.js;x"
     * yields ".js", while "/v1.2/api" has no extension and needs a token.
     */
    public static int excludeUrls(String path){
        String plainPath = removePathParameters(path);
        // 获取Token
        if (plainPath.contains(Constant.TOKEN_URL)){
            return Constant.GET_TOKEN;
        }
        String lastSegment = plainPath.substring(plainPath.lastIndexOf('/') + 1);
        int dot = lastSegment.lastIndexOf('.');
        if (dot >= 0 && Constant.URLS.contains(lastSegment.substring(dot))){
            return Constant.PASS;
        }
        return Constant.VAL_TOKEN;
    }

    /**
     * Drops everything from each ';' up to the next '/', keeping that '/', and drops the rest once
     * no '/' follows. For example, "/a;x=1/b;y" becomes "/a/b".
     */
    private static String removePathParameters(String path){
        StringBuilder sb = new StringBuilder(path.length());
        int i = 0;
        while (i < path.length()) {
            char c = path.charAt(i);
            if (c == ';') {
                int next = path.indexOf('/', i);
                if (next < 0) {
                    break;
                }
                i = next;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * 跨域配置
     */
    public static void corsConfig(ServletRequest servletRequest, ServletResponse servletResponse,FilterChain chain) throws IOException, ServletException {
        // Adds CORS headers to every response and always continues the chain, so preflight
        // requests also reach later filters.
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        // 跨域允许的访问方法
        response.setHeader("Access-Control-Allow-Methods", "*");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type, x-requested-with, X-Custom-Header, sip_status, sub-pub, sessionkey");
        response.setHeader("Access-Control-Expose-Headers", "Content-Type, x-requested-with, X-Custom-Header, sip_status, sub-pub, sessionkey");
        // addHeader appends a second Access-Control-Allow-Headers value instead of replacing the
        // one set above.
        response.addHeader("Access-Control-Allow-Headers", "access-control-allow-origin, authority, content-type, version-info, X-Requested-With");
        chain.doFilter(request, response);
    }

    /**
     * 排除指定URL
     */
    public static boolean excludeUrls(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // Checks run in this order: no-cache URLs (exact match), USER_URLS (exact match), then
        // paths whose extension is in URLS. Only extension paths and unmatched paths go through
        // the bad-URL check, and only unmatched paths are tried as default pages. Unlike
        // excludeUrls(String), the extension is taken from the last '.' of the raw URI with path
        // parameters kept.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String path = httpRequest.getRequestURI();
        if(doNoCacheUrls(path,httpRequest,request,response)){
            return true;
        }
        if(Constant.USER_URLS.contains(path)){
            httpRequest.getRequestDispatcher(path).forward(request, response);
            return true;
        } else if (path.contains(".") && Constant.URLS.contains(path.substring(path.lastIndexOf(".")))) {
            // 将URL请求转发
            if(doBadUrls(path,httpRequest, request,response)){
                return true;
            }
            httpRequest.getRequestDispatcher(path).forward(request, response);
            return true;
        }else{
            if(doBadUrls(path,httpRequest, request,response)){
                return true;
            }
            // 默认页面处理
            if(doDefaultPageUrls(path,httpRequest,request,response)){
                return true;
            }
            return false;
        }
    }

    /**
     * 不合法的URL转发
     */
    private static boolean doBadUrls(String path, HttpServletRequest httpRequest, ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // Entries are prefixes split on commas and not trimmed, so with "a, b" the second entry is
        // " b". An empty entry, as from "a,,b", matches every path.
        if(StringUtils.isNotEmpty(Constant.badUrls)){
            String[] badUrls = Constant.badUrls.split(",");
            for (String url: badUrls) {
                if (path.startsWith(url)){
                    httpRequest.getRequestDispatcher(Constant.DO_BAD_URL).forward(request,response);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 不缓存的URL转发
     */
    private static boolean doNoCacheUrls(String path, HttpServletRequest httpRequest, ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // A path that matches exactly is forwarded to itself after the no-cache headers are set.
        // An Expires date of -1 ms lies before the epoch, so the response counts as already
        // expired.
        if(StringUtils.isNotEmpty(Constant.noCacheUrls)){
            String[] noCacheUrls = Constant.noCacheUrls.split(",");
            for (String url: noCacheUrls) {
                if (path.equals(url)){
                    log.info("处理不缓存的请求 ：{}",path);
                    HttpServletResponse httpResponse = (HttpServletResponse) response;
                    httpResponse.setDateHeader("Expires", -1);
                    httpResponse.setHeader("Cache-Control", "no-cache");
                    httpResponse.setHeader("Pragma", "no-cache");
                    httpRequest.getRequestDispatcher(path).forward(httpRequest, httpResponse);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 默认页面处理
     */
    private static boolean doDefaultPageUrls(String path, HttpServletRequest httpRequest, ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // The matched path is kept in the "defaultPageUrl" request attribute so the handler behind
        // DO_DEFAULT_PAGE_URLS can tell which page was asked for.
        if(StringUtils.isNotEmpty(Constant.defaultPageUrls)){
            String[] defaultPageUrls = Constant.defaultPageUrls.split(",");
            for (String url: defaultPageUrls) {
                if (path.equals(url)){
                    request.setAttribute("defaultPageUrl", path);
                    httpRequest.getRequestDispatcher(Constant.DO_DEFAULT_PAGE_URLS).forward(request,response);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Math.random() is in [0,1), so (x*9+1)*100000 is in [100000, 1000000), and the int cast gives
     * a six-digit number. For example, 0.5 gives 550000 and, with prefix "T", the result
     * "T550000". Values can repeat.
     */
    public static String random(String prefix){
        return prefix+(int) ((Math.random()*9+1)*100000);
    }
}
