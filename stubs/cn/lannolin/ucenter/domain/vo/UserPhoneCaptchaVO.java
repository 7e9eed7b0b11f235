// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserPhoneCaptchaVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * Sign of a captcha sent by SMS.
 */
@Data
public class UserPhoneCaptchaVO {

    private String sign;
}
