// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserQrCodeVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

/**
 * A WeChat QR code (data URI) and its scene sign to poll with.
 */
public class UserQrCodeVO {

    private String sign;
    private String url;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
