// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.UserLoginDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

import lombok.Data;

/**
 * Login request.
 */
@Data
public class UserLoginDTO {

    /** see LoginEnum */
    private String type;
    /**
     * password: the login name; wechat_qrcode: the phone-number code of the WeChat mini program;
     * saml: the principal name
     */
    private String value;
    /** password: Base64 of the password encrypted with the public key of getPubKey */
    private String password;
    /** password: the image captcha as read by the user */
    private String captcha;
    /** password: the sign of the image captcha; wechat_qrcode: the sign (scene) of the QR code */
    private String sign;
}
