// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserImageCaptchaVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

/**
 * An image captcha: the image as data URI and the sign to send back with the answer.
 */
public class UserImageCaptchaVO {

    private String url;
    private String sign;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
