/*
 * XSS and SQL-injection helpers for request values, all static and independent of one another.
 * html2Text and stripXSS clean a string by running a fixed chain of regex replaceAll passes, each
 * on the previous pass's output, so the order of passes decides what survives. xssEncode swaps
 * markup characters for full-width lookalikes, and escapeXSS stacks five commons-lang escapes.
 * checkXSS and existsSQLInject only detect matches and return true on the first hit. The only
 * state built at class load is REGEX_HTML_ACTION, which the static initializer assembles before
 * any method can run.
 */
package com.cyrelix.nea.core.control.web.filter.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class XssUtil {

    /**
     * html2Text and escapeXSS log the whole value at info level after every step, so submitted
     * text is written to the log on each call.
     */
    private static Logger logger = LoggerFactory.getLogger(XssUtil.class);

    /**
     * Matches any single one of ( ) + { }. stripXSS uses the same character class inline as its
     * last pass, and main uses this constant.
     */
    public static final String REGEX_SPECIAL_CHARS = "[()+{}]";
    /**
     * The leading part is optional and lazy, so the pattern matches both "<script>x</script>" and
     * "script>x</script>" without the opening bracket. The body is lazy too, so a match ends at
     * the first closing script tag.
     */
    public static final String REGEX_SCRIPT ="[\\<\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>";
    /**
     * A plain literal. checkXSS compiles it case-insensitively, so it catches an opening tag such
     * as "<SCRIPT src=x>" even when no closing tag follows.
     */
    public static final String REGEX_SCRIPT_START = "<script";
    /**
     * Same shape as REGEX_SCRIPT, applied to style elements.
     */
    public static final String REGEX_STYLE ="[\\<\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>";
    public static final String REGEX_HTML ="<[^>]+>";
    // window.location
    public static final String REGEX_LOCATION ="[\\s]*?window.location[\\s]*?|[\\s]*?window\\['location'\\][\\s]*?";
    /**
     * Not final because the static initializer below fills it in by concatenation.
     */
    public static String REGEX_HTML_ACTION ="";

    static{
        // Builds one alternation of the form ((onblur)|(onchange)|...|(onresize)). Each loop pass
        // appends "(name)|", so after the loop one trailing '|' remains; the substring call cuts
        // it off and the closing parenthesis completes the group.
        REGEX_HTML_ACTION += "(";
        String [] regexHtmlActionArray = {"onblur","onchange","oncontextmenu","onfocus",
                "onformchange","onforminput","oninput","oninvalid","onreset","onselect","onsubmit",
                "onkeydown","onkeypress","onkeyup","onclick","ondblclick","ondrag","ondragend",
                "ondragenter","ondragleave","ondragover","ondragstart","ondrop","onmousedown",
                "onmousemove","onmouseout","onmouseover","onmouseup","onmousewheel","onscroll",
                "onmouseenter","onunload","onload","onabort","onerror","onresize"};
        for(String regexHtmlAction : regexHtmlActionArray){
            REGEX_HTML_ACTION +="("+regexHtmlAction+")|";
        }
        REGEX_HTML_ACTION = REGEX_HTML_ACTION.substring(0, REGEX_HTML_ACTION.length()-1);
        REGEX_HTML_ACTION +=")";
    }

    /**
     * 依次过滤 java、cookie、location、alert、script、style 等内容，出错时返回空串
     */
    public static String html2Text(String inputString) {
        String htmlStr = inputString; //含html标签的字符串
        // Stays empty unless every pass completes, so an exception in any pass yields "" and never
        // a half-filtered string.
        String textStr ="";
        Pattern p_script;
        Matcher m_script;
        Pattern p_style;
        Matcher m_style;

        // A null input makes Pattern.matcher throw a NullPointerException, which the catch below
        // turns into an empty result.
        try {
            // Allows whitespace between the letters, so "j a v a" is removed as well. This pass
            // runs first, so "JavaScript" becomes "Script" before any later pattern sees it.
            String regEx_Java = "[J|j][\\s]*[\\n]*[A|a][\\s]*[\\n]*[V|v][\\s]*[\\n]*[A|a][\\s]*[\\n]*";
            // Matches document.cookie with optional whitespace between letters; the {2} quantifier
            // covers the two o's.
            String regEx_cookie =  "[D|d][\\s]*[\\n]*[O|o][\\s]*[\\n]*[C|c][\\s]*[\\n]*[U|u][\\s]*[\\n]*[M|m][\\s]*[\\n]*"
                    + "[E|e][\\s]*[\\n]*[N|n][\\s]*[\\n]*[T|t][\\s]*[\\n]*\\.[C|c][\\s]*[\\n]*[O|o]{2}[\\s]*[\\n]*[K|k][\\s]*[\\n]*[I|i][\\s]*[\\n]*[E|e][\\s]*[\\n]*";
            // Matches window.location with optional whitespace between letters and after the word.
            String regEx_location = "[W|w][\\s]*[\\n]*[I|i][\\s]*[\\n]*[N|n][\\s]*[\\n]*[D|d][\\s]*[\\n]*[O|o][\\s]*[\\n]*"
                    + "[W|w][\\s]*[\\n]*\\.[L|l][\\s]*[\\n]*[O|o][\\s]*[\\n]*[C|c][\\s]*[\\n]*[A|a][\\s]*[\\n]*[T|t][\\s]*[\\n]*[I|i][\\s]*[\\n]*[O|o][\\s]*[\\n]*[N|n][\\s]*[\\n]*\\s*";
            // Removes only the word; the parentheses stay. For example, "alert(1)" becomes "(1)".
            String regEx_alert = "[A|a][\\s]*[\\n]*[L|l][\\s]*[\\n]*[E|e][\\s]*[\\n]*[R|r][\\s]*[\\n]*[T|t]";
            // Matches the HTML-escaped opening tag "&lt;script&gt;" and removes only the tag, not
            // the text that follows it. Because the alert pass runs earlier,
            // "&lt;script&gt;alert(1)&lt;/script&gt;" is reduced to
            // "&lt;script&gt;(1)&lt;/script&gt;", and after this pass and the next one only "(1)"
            // remains.
            String regEx_lt_script =  "&lt;[\\s]*?[S|s][\\s]*[\\n]*[C|c][\\s]*[\\n]*[R|r][\\s]*[\\n]*[I|i][\\s]*[\\n]*[P|p][\\s]*[\\n]*[T|t]&gt;";
            String regEx_gt_script =  "&lt;/[\\s]*?[S|s][\\s]*[\\n]*[C|c][\\s]*[\\n]*[R|r][\\s]*[\\n]*[I|i][\\s]*[\\n]*[P|p][\\s]*[\\n]*[T|t]&gt;";
            // Removes a whole raw script element, including its content, up to the first closing
            // tag. Since "alert" is already gone, "<script>alert(1)</script>" first becomes
            // "<script>(1)</script>" and is then removed entirely.
            String regEx_script =  "<[\\s]*?[S|s][\\s]*[\\n]*[C|c][\\s]*[\\n]*[R|r][\\s]*[\\n]*[I|i][\\s]*[\\n]*[P|p][\\s]*[\\n]*[T|t][\\s]*[\\n]*[^>]*?>"
                    + "[\\s\\S]*?<[\\s]*?\\/[\\s]*?[S|s][\\s]*[\\n]*[C|c][\\s]*[\\n]*[R|r][\\s]*[\\n]*[I|i][\\s]*[\\n]*[P|p][\\s]*[\\n]*[T|t][\\s]*[\\n]*[^>]*?>";
            // Same as regEx_script, but the closing tag carries a URL-encoded slash (%2f) instead
            // of '/'.
            String regEx_codescript =  "<[\\s]*?[S|s][\\s]*[\\n]*[C|c][\\s]*[\\n]*[R|r][\\s]*[\\n]*[I|i][\\s]*[\\n]*[P|p][\\s]*[\\n]*[T|t][\\s]*[\\n]*"
                    + "[^>]*?>[\\s\\S]*?<[\\s]*?%2f[\\s]*?[S|s][\\s]*[\\n]*[C|c][\\s]*[\\n]*[R|r][\\s]*[\\n]*[I|i][\\s]*[\\n]*[P|p][\\s]*[\\n]*[T|t][\\s]*[\\n]*[^>]*?>";
            // Matches an escaped opening "&lt;script" up to the next literal '>'. This catches
            // escaped opening tags left after the earlier passes.
            String regEx_onlyscript = "&lt;[\\s]*?[S|s][\\s]*[\\n]*[C|c][\\s]*[\\n]*[R|r][\\s]*[\\n]*[I|i][\\s]*[\\n]*[P|p][\\s]*[\\n]*[T|t][\\s]*[\\n]*[^>]*?>";
            // Removes a whole style element, including its content, up to the first closing style
            // tag.
            String regEx_style ="<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>";

            Pattern pattern = Pattern.compile(regEx_Java, Pattern.CASE_INSENSITIVE);//大小写不敏感
            Matcher matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤java
            logger.info("过滤 java：" + htmlStr);

            pattern = Pattern.compile(regEx_cookie, Pattern.CASE_INSENSITIVE);//大小写不敏感
            matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤cookie
            logger.info("过滤 cookie：" + htmlStr);

            pattern = Pattern.compile(regEx_location, Pattern.CASE_INSENSITIVE);//大小写不敏感
            matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤location
            logger.info("过滤 location：" + htmlStr);

            pattern = Pattern.compile(regEx_alert, Pattern.CASE_INSENSITIVE);//大小写不敏感
            matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤alert
            logger.info("过滤 alert：" + htmlStr);

            pattern = Pattern.compile(regEx_lt_script, Pattern.CASE_INSENSITIVE);//大小写不敏感
            matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤转义的script开始标签
            logger.info("过滤 ltscript：" + htmlStr);

            pattern = Pattern.compile(regEx_gt_script, Pattern.CASE_INSENSITIVE);//大小写不敏感
            matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤转义的script结束标签
            logger.info("过滤 gtscript：" + htmlStr);

            // Uses separately named variables but behaves exactly like the other passes: it
            // compiles, then replaces every match with "".
            p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
            m_script = p_script.matcher(htmlStr);
            htmlStr = m_script.replaceAll(""); // 过滤script标签
            logger.info("过滤 script：" + htmlStr);


            pattern = Pattern.compile(regEx_codescript, Pattern.CASE_INSENSITIVE);//大小写不敏感
            matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤codescript标签
            logger.info("过滤 regEx_codescript：" + htmlStr);

            pattern = Pattern.compile(regEx_onlyscript, Pattern.CASE_INSENSITIVE);//大小写不敏感
            matcher = pattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll(""); // 过滤onlyscript标签
            logger.info("过滤 onlyscript：" + htmlStr);

            p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
            m_style = p_style.matcher(htmlStr);
            htmlStr = m_style.replaceAll(""); // 过滤style标签
            logger.info("过滤 style：" + htmlStr);

            // Reached only after all passes succeed; this is the single point where the result
            // leaves the try block.
            textStr = htmlStr;

        }catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            logger.error("html2Text: "+e.getMessage());
        }

        return textStr;//返回文本字符串
    }

    /**
     * 将 < > 等特殊字符替换为对应的全角字符
     */
    public static String xssEncode(String s) {
        // A null input returns null and a whitespace-only input returns unchanged; neither is
        // encoded.
        if (StringUtils.isBlank(s)) {
            return s;
        }
        // Maps each char to exactly one char, so the output has the same length as the input. For
        // example, "a<b & 'c'" becomes "a＜b ＆ ‘c‘"; both ASCII quotes map to the same left
        // quotation mark.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '>':
                    sb.append('＞');// 全角大于号
                    break;
                case '<':
                    sb.append('＜');// 全角小于号
                    break;
                case '\'':
                    sb.append('‘');// 全角单引号
                    break;
                case '\"':
                    sb.append('＂');// 全角双引号
                    break;
                case '&':
                    sb.append('＆');// 全角
                    break;
                case '\\':
                    sb.append('＼');// 全角斜线
                    break;
                case '#':
                    sb.append('＃');// 全角井号
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Removes script-like fragments after a first pass through HtmlStringUtil.Html2Text. Every
     * later pattern runs on that pass's output, and a blank input returns unchanged.
     */
    public static String stripXSS(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        //remove HTML
        value = HtmlStringUtil.Html2Text(value);
        logger.info("Remove all HTML tag："+value);

        // One variable is reused for each pass, and every pattern is compiled anew on every call.
        Pattern scriptPattern = null;

        //Avoid anything in a src='...' type of expression
        scriptPattern = Pattern.compile("src[\r\n]*=[\r\n]*\\\'(.*?)\\\'", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // Removes the attribute name together with its single-quoted value. For example,
        // "src='a.js'" becomes "". Only carriage returns or newlines may stand between src and the
        // '=' sign.
        value = scriptPattern.matcher(value).replaceAll("");

        //Avoid anything in a eval(...) expression
        scriptPattern = Pattern.compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // The lazy group stops at the first ')'. So "eval(a(b))" leaves ")" behind, which the
        // final special-character pass then removes.
        value = scriptPattern.matcher(value).replaceAll("");

        //Avoid anything in a expression(...) expression
        scriptPattern = Pattern.compile("e?xpression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // The leading 'e' is optional, so "xpression(x)" is removed just like "expression(x)".
        value = scriptPattern.matcher(value).replaceAll("");

        //Avoid javascript:... expressions
        scriptPattern = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE);
        // Only the scheme prefix goes; the rest is kept. For example, "javascript:foo()" becomes
        // "foo()", and the last pass turns that into "foo".
        value = scriptPattern.matcher(value).replaceAll("");

        //Avoid vbscript:... expressions
        scriptPattern = Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE);
        value = scriptPattern.matcher(value).replaceAll("");

        //Avoid onload= expressions
        scriptPattern = Pattern.compile("onload(.*?)=", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // Removes from "onload" through the first '=' sign. For example, "onload = x" becomes "
        // x".
        value = scriptPattern.matcher(value).replaceAll("");
        //alert(
        scriptPattern = Pattern.compile("alert(.*?)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // The lazy group may match nothing and nothing follows it, so only the word "alert" is
        // removed. For example, "alert(1)" becomes "(1)", and the last pass turns that into "1".
        value = scriptPattern.matcher(value).replaceAll("");

        logger.info("Avoid alert(...) e?xpressions："+value);

        scriptPattern = Pattern.compile("document.cookie", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        value = scriptPattern.matcher(value).replaceAll("");
        logger.info("Avoid document.cookie："+value);

        scriptPattern = Pattern.compile("event.*?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // As with alert, the lazy tail matches nothing, so only the word "event" is removed. For
        // example, "eventName" becomes "Name".
        value = scriptPattern.matcher(value).replaceAll("");
        logger.info("Avoid event e?xpressions："+value);

        scriptPattern = Pattern.compile("function(.*?)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // Only the word "function" is removed; its parameter list and braces are stripped later by
        // the special-character pass.
        value = scriptPattern.matcher(value).replaceAll("");
        logger.info("Avoid function(...) e?xpressions："+value);

        scriptPattern = Pattern.compile("toString:", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        // Matches only when a colon follows, so a bare "toString" is kept.
        value = scriptPattern.matcher(value).replaceAll("");
        logger.info("Avoid toString: e?xpressions："+value);

        scriptPattern = Pattern.compile("location*?[.href][.host]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        value = scriptPattern.matcher(value).replaceAll("");
        logger.info("Avoid location.href e?xpressions："+value);

        // Runs last so that it also strips the parentheses and braces left behind by the word-only
        // removals above.
        scriptPattern = Pattern.compile("[()+{}]");
        value = scriptPattern.matcher(value).replaceAll("");
        logger.info("Avoid Special characters："+value);
        return value;
    }

    /**
     * Each escape runs on the previous output, so the encodings stack. For example, "<" becomes
     * "&lt;" after escapeHtml, stays unchanged through escapeJavaScript, and becomes "&amp;lt;"
     * after escapeXml. The later steps leave it alone, so the result is "&amp;lt;".
     */
    public static String escapeXSS(String value) {
        if (StringUtils.isBlank(value)) return value;

        logger.info("\n---------------------------------------------------------------");

        // 依次进行 HTML、JavaScript、XML、SQL、Java 转义
        value = StringEscapeUtils.escapeHtml(value);
        logger.info("escapeHtml："+value);

        value = StringEscapeUtils.escapeJavaScript(value);
        logger.info("escapeJavaScript："+value);
        value = StringEscapeUtils.escapeXml(value);
        logger.info("escapeXml："+value);
        value = StringEscapeUtils.escapeSql(value);
        logger.info("escapeSql："+value);
        value = StringEscapeUtils.escapeJava(value);
        logger.info("escapeJava："+value);
        logger.info("---------------------------------------------------------------\n");
        return value;
    }


    /**
     * Returns true as soon as any pattern finds a match anywhere in the string, and logs which
     * pattern fired. Blank or null input counts as no match.
     */
    public static boolean checkXSS(String input){
        if(StringUtils.isBlank(input)){
            return false;
        }
        // A literal replacement, so only the exact lowercase "<br/>" is removed; forms such as
        // "<BR/>" or "<br />" stay in the input.
        input = input.replaceAll("<br/>","");
        // This runs first, so a complete script element is reported under REGEX_SCRIPT and not
        // under the bare opening-tag check below.
        Matcher scriptMatcher = Pattern.compile(REGEX_SCRIPT, Pattern.CASE_INSENSITIVE).matcher(input);
        // XSS
        if (scriptMatcher.find()) {
            logger.warn("REGEX_SCRIPT XSS");
            return true;
        }
        scriptMatcher = Pattern.compile(REGEX_SCRIPT_START, Pattern.CASE_INSENSITIVE).matcher(input);
        // XSS
        if (scriptMatcher.find()) {
            logger.warn("REGEX_SCRIPT_START XSS");
            return true;
        }

        scriptMatcher = Pattern.compile(REGEX_STYLE, Pattern.CASE_INSENSITIVE).matcher(input);
        // XSS
        if (scriptMatcher.find()) {
            logger.warn("REGEX_STYLE XSS");
            return true;
        }

        // Uses the same case-insensitive compile as the other checks, so "WINDOW.LOCATION" is
        // caught too.
        scriptMatcher = Pattern.compile(REGEX_LOCATION, Pattern.CASE_INSENSITIVE).matcher(input);
        // XSS
        if (scriptMatcher.find()) {
            logger.info("REGEX_LOCATION XSS");
            return true;
        }


        // find matches the handler names as plain substrings, with no word boundaries. For
        // example, "data-onclick=1" returns true.
        scriptMatcher = Pattern.compile(REGEX_HTML_ACTION, Pattern.CASE_INSENSITIVE).matcher(input);
        // XSS
        if (scriptMatcher.find()) {
            logger.info("REGEX_HTML_ACTION XSS");
            return true;
        }

        return false;
    }

    /**
     * Reports whether the input contains any key from SqlKeysCache. A blank or null input returns
     * false without reading the list.
     */
    public static boolean existsSQLInject(String src){
        if(StringUtils.isBlank(src)){
            return false;
        }
        List<String> list = SqlKeysCache.getSqlKeysList();
        // The input is lowercased but the keys are used as returned, so the match is
        // case-insensitive only for keys stored in lowercase.
        String str = src.toLowerCase();
        for (int i = 0; i < list.size(); i++) {
            // Stops at the first key contained in the input and logs that key at error level.
            if (str.contains(list.get(i))) {
                logger.error("输入信息存在SQL注入攻击！"+list.get(i));
                return true;
            }
        }
        return false;
    }


    /**
     * Demo entry point. It logs html2Text applied to a JSON sample with raw and escaped script
     * tags, then checks a short JSON string against REGEX_SPECIAL_CHARS.
     */
    public static void main(String[] args){
        String input = "{\"lmType\":{\"type\":\"1\"}}";
        String ss="{\"articleInfo\":{\"uuid\":\"\",\"articleId\":\"\",\"articleType\":\"1\",\"modifyDate\":\"2018-09-15 18:07\",\"sortId\":\"f39c315d323b4186913665b95fa7a4b7\",\"terminal\":\"\",\"title\":\"测试<script>alert(11234)</script>\",\"author\":\"教超管\",\"origin\":\"测试<script>alert(11234)</script>\",\"content\":\"<p>测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p>测试&lt;script&gt;alert(134567)&lt;/script&gt;</p><p>测试&lt;script&gt;alert(145555)&lt;/script&gt;</p><p>测试&lt;script&gt;alert(157777)&lt;/script&gt;</p><p>测试&lt;script&gt;alert(13434324)&lt;/script&gt;</p><p><strong>&lt;131231231231231231231231231231231234123&gt;</strong></p><p><strong><br/></strong></p><p><span style=\\\"text-decoration: underline;\\\"><strong><br/></strong></span></p><p><span style=\\\"text-decoration: underline;\\\"><strong><strong style=\\\"white-space: normal;\\\">&lt;131231231231231231231231231231231234123&gt;</strong><strong style=\\\"white-space: normal;\\\">&lt;131231231231231231231231231231231234123&gt;</strong><strong>&lt;131231231231231231231231231231231234123&gt;</strong><strong>&lt;</strong></strong></span><strong><strong>131231231231231231231231231231231234123&gt;</strong><strong>&lt;1312312312312312312312312</strong><span style=\\\"color: rgb(147, 137, 83);\\\"><strong>31231231234123&gt;</strong><strong>&lt;131231231231231231231231231231231234123&gt;</strong><strong>&lt;131231231231231231231231231231231234123&gt;</strong></span></strong></p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 34px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 34px;\\\"><br/></p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 39px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 39px;\\\"><br/></p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 44px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 44px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 44px;\\\"><br/></p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 49px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 49px;\\\"><br/></p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 49px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 49px;\\\"><br/></p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 54px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 54px;\\\"><br/></p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 59px;\\\">测试&lt;script&gt;alert(11234)&lt;/script&gt;v</p><p style=\\\"position: absolute; width: 1px; height: 1px; overflow: hidden; left: -1000px; white-space: nowrap; top: 59px;\\\"><br/></p>\",\"cover\":\"\",\"isPermit\":\"\",\"keyword\":\"\",\"stickStatus\":0,\"startDate\":\"\",\"endDate\":\"\",\"deptId\":\"\",\"roleId\":\"\",\"userId\":\"education\",\"promulgator\":\"教超管\",\"publishStatus\":0,\"auditStatus\":0,\"fsetId\":\"\",\"flowId\":\"\"},\"articleAuthList\":[]}";
        logger.info(html2Text(ss));

        // The input starts with '{', so find succeeds at index 0, and group(0) logs "{" before the
        // whole input is logged.
        Matcher scriptMatcher = Pattern.compile(REGEX_SPECIAL_CHARS, Pattern.CASE_INSENSITIVE).matcher(input);
        if (scriptMatcher.find()) {
            logger.info("REGEX_SPECIAL_CHARS XSS");
            logger.info(scriptMatcher.group(0));
            logger.info(input);
        }
    }
}
