/*
 * Removes script and style blocks, then remaining HTML tags, from a string using patterns built
 * from XssUtil's expressions.
 */
package com.cyrelix.nea.core.control.web.filter.util;

import java.util.regex.Pattern;

/**
 * 去除 HTML 内容
 */
public class HtmlStringUtil {
    /**
     * Compiled once when the class loads and reused on every call; matching ignores case.
     */
    private static final Pattern SCRIPT = Pattern.compile(XssUtil.REGEX_SCRIPT, Pattern.CASE_INSENSITIVE);
    private static final Pattern STYLE = Pattern.compile(XssUtil.REGEX_STYLE, Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML = Pattern.compile(XssUtil.REGEX_HTML, Pattern.CASE_INSENSITIVE);

    /**
     * 去除 script、style 块和所有 HTML 标签，返回其中的文本
     */
    public static String Html2Text(String html) {
        // Null input gives null rather than an exception.
        if (html == null) {
            return null;
        }
        String text = SCRIPT.matcher(html).replaceAll("");
        text = STYLE.matcher(text).replaceAll("");
        return HTML.matcher(text).replaceAll("");
    }
}
