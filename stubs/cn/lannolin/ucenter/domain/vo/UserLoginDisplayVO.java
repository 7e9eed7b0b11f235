// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserLoginDisplayVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

/**
 * A login type offered on the login page.
 */
public class UserLoginDisplayVO {

    /** see LoginEnum */
    private String type;
    private boolean captcha;
    private Integer captchaLength;
    private Integer passwordMaxLength;
    private Integer passwordMinLength;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCaptcha() {
        return captcha;
    }

    public void setCaptcha(boolean captcha) {
        this.captcha = captcha;
    }

    public Integer getCaptchaLength() {
        return captchaLength;
    }

    public void setCaptchaLength(Integer captchaLength) {
        this.captchaLength = captchaLength;
    }

    public Integer getPasswordMaxLength() {
        return passwordMaxLength;
    }

    public void setPasswordMaxLength(Integer passwordMaxLength) {
        this.passwordMaxLength = passwordMaxLength;
    }

    public Integer getPasswordMinLength() {
        return passwordMinLength;
    }

    public void setPasswordMinLength(Integer passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }
}
