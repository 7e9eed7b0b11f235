// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserImageCaptchaVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * An image captcha: the image as data URI and the sign to send back with the answer.
 */
@Data
public class UserImageCaptchaVO {

    private String url;
    private String sign;
}
