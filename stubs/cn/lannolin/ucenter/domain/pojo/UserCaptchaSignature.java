// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import cn.lannolin.ucenter.web.UserAgent;
import lombok.Data;

/**
 * What a captcha was issued to, cached under its sign.
 */
@Data
public class UserCaptchaSignature {

    private UserAgent userAgent;
    private String captcha;
    private String host;
    /** phone or mail it was sent to, null for an image captcha */
    private String name;
}
