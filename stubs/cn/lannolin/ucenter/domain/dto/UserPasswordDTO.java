// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.UserPasswordDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

import lombok.Data;

/**
 * Password modification request.
 */
@Data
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
}
