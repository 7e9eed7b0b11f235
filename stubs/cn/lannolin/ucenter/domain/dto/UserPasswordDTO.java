// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.UserPasswordDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

/**
 * Password modification request.
 */
public class UserPasswordDTO {

    /** see PasswordModifyEnum */
    private String type;
    /** the sign of the phone or mail captcha */
    private String sign;
    /** the captcha as received by phone or mail */
    private String captcha;
    /** Base64 of the new password encrypted with the public key of getPubKey */
    private String password;
    /** the user name, needed only when several users share the phone or mail */
    private String name;
    /** locale key of the messages, e.g. zh_CN; null: the user's or the request's */
    private String language;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
