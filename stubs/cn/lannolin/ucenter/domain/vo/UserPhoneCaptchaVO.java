// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserPhoneCaptchaVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

/**
 * Sign of a captcha sent by SMS.
 */
public class UserPhoneCaptchaVO {

    private String sign;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
