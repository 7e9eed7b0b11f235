// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.utils.WebUtil, written from the callers.
package cn.lannolin.ucenter.utils;

import cn.hutool.http.useragent.UserAgentUtil;
import cn.lannolin.ucenter.web.UserAgent;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the user-centre values of a request.
 */
public class WebUtil {

    private static final String UNKNOWN = "unknown";

    private WebUtil() {
    }

    public static UserAgent getUserAgent(HttpServletRequest request) {
        String header = request.getHeader("User-Agent");
        UserAgent userAgent = new UserAgent();
        userAgent.setAgent(header);
        if (isBlank(header)) {
            return userAgent;
        }
        cn.hutool.http.useragent.UserAgent parsed = UserAgentUtil.parse(header);
        if (parsed != null) {
            userAgent.setBrowser(parsed.getBrowser() == null ? null : parsed.getBrowser().getName());
            userAgent.setOs(parsed.getOs() == null ? null : parsed.getOs().getName());
            userAgent.setPlatform(parsed.getPlatform() == null ? null : parsed.getPlatform().getName());
            userAgent.setMobile(parsed.isMobile());
        }
        return userAgent;
    }

    /**
     * @return the client address: the first X-Forwarded-For entry, else X-Real-IP, else the peer address
     */
    public static String getRemoteHost(HttpServletRequest request) {
        String host = request.getHeader("X-Forwarded-For");
        if (!isBlank(host) && !UNKNOWN.equalsIgnoreCase(host)) {
            int index = host.indexOf(',');
            return (index < 0 ? host : host.substring(0, index)).trim();
        }
        host = request.getHeader("X-Real-IP");
        if (!isBlank(host) && !UNKNOWN.equalsIgnoreCase(host)) {
            return host.trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * Lookup order: the request attribute (set by a filter or interceptor), then the header, then
     * the parameter of that name.
     *
     * @return the first non-blank value, or null
     */
    public static String getAttribute(HttpServletRequest request, String name) {
        Object attribute = request.getAttribute(name);
        if (attribute != null && !isBlank(attribute.toString())) {
            return attribute.toString();
        }
        String value = request.getHeader(name);
        if (!isBlank(value)) {
            return value;
        }
        value = request.getParameter(name);
        return isBlank(value) ? null : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
