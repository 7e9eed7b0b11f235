// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.web.UserAgent, written from the callers.
package cn.lannolin.ucenter.web;

/**
 * The client a login or captcha came from, read from the User-Agent header; mobile tells the
 * mobile online list from the pc one.
 */
public class UserAgent {

    /** the User-Agent header as sent */
    private String agent;
    private String browser;
    private String os;
    private String platform;
    private boolean mobile;

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }
}
