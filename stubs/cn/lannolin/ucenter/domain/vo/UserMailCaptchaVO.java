// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserMailCaptchaVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * Sign of a captcha sent by mail.
 */
@Data
public class UserMailCaptchaVO {

    private String sign;
}
