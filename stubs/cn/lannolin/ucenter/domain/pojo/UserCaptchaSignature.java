// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import cn.lannolin.ucenter.web.UserAgent;

/**
 * What a captcha was issued to, cached under its sign.
 */
public class UserCaptchaSignature {

    private UserAgent userAgent;
    private String captcha;
    private String host;
    /** phone or mail it was sent to, null for an image captcha */
    private String name;

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
