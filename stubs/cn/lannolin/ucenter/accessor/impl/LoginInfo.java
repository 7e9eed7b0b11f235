// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.accessor.impl.LoginInfo, written from the callers.
package cn.lannolin.ucenter.accessor.impl;

import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.web.UserAgent;

import java.util.Date;
import java.util.Map;
import lombok.Data;

/**
 * One login of a user, cached as JSON in hash lifecycle:user:login:info:basic:&lt;token&gt; field "basic";
 * dates are written as epoch milliseconds.
 */
@Data
public class LoginInfo {

    private Long id;
    private Long userId;
    /** the name the user signed in with */
    private String loginName;
    private String name;
    private String phone;
    private String email;
    private String remoteHost;
    private Map<String, Object> attributes;
    private UserAgent userAgent;
    private Date lastAccessTime;
    private Date loginTime;
    private LoginEnum loginType;
    private String refreshToken;
    /** locale key chosen at login, null when none was chosen */
    private String language;
}
