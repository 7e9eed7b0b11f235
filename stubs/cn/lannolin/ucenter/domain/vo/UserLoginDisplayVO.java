// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserLoginDisplayVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * A login type offered on the login page.
 */
@Data
public class UserLoginDisplayVO {

    /** see LoginEnum */
    private String type;
    private boolean captcha;
    private Integer captchaLength;
    private Integer passwordMaxLength;
    private Integer passwordMinLength;
}
