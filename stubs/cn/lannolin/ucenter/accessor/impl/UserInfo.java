// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.accessor.impl.UserInfo, written from the callers.
package cn.lannolin.ucenter.accessor.impl;

import java.util.Map;
import lombok.Data;

/**
 * User data of a login, cached as JSON under lifecycle:user:info:basic:&lt;userId&gt;; also handed to
 * Velocity templates and MyBatis statements as "user".
 */
@Data
public class UserInfo {

    private Long id;
    private String name;
    private String phone;
    private String email;
    private String trueName;
    private boolean admin;
    private Long adOrgId;
    /** locale key, e.g. zh_CN */
    private String language;
    private Long adClientId;
    /** see UserScopeEnum */
    private String scope;
    private Long securityGrade;
    private boolean guest;
    private String needResetPwd;
    private boolean active;
    /** values of the AD_USER_ATTR attributes */
    private Map<String, Object> attributes;
}
