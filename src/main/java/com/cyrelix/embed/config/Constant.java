/*
 * Collects shared constants: Redis key prefixes, session and default settings, durations in
 * seconds, and view-name prefixes and paths. Key prefixes end in a colon so an identifier can be
 * appended directly; for example, USER_TOKEN_KEY_PREFIX plus token abc gives "user:token:abc".
 */
package com.cyrelix.embed.config;

public class Constant {

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private Constant() {

    }
    /**
     * 基础常量数字
     */
    public static final Integer DEFAULT_SEQ = 1;

    /**
     * 用户会话接口时间 day
     */
    public static final int TOKEN_SESSION_DAYS = 1;

    /**
     * 生成用户token业务标识
     */
    public static final String GEN_TOKEN_PREFIX = "SSO-";

    /**
     * 用户token
     */
    public static final String USER_TOKEN_KEY = "Token";
    /**
     * 用户token的redis缓存key
     */
    public static final String USER_TOKEN_KEY_PREFIX = "user:token:";
    /**
     * 用户信息的redis缓存key
     */
    public static final String USER_ID_KEY_PREFIX = "user:id:";

    /**
     * 用户语言
     */
    public static final String USER_LANGUAGE_KEY_PREFIX = "user:language:";
    /**
     * 用户默认语言
     */
    public static final String USER_DEFAULT_LANGUAGE = "zh_CN";

    /**
     * 用户登录方式
     */
    public static final String USER_LOGINTYPE_KEY_PREFIX = "user:logintype:";

    /**
     * 超级管理员权限code
     */
    public static final String SUPER_ADMIN_RULE_CODE = "super_admin";

    /**
     * 用户权限的redis缓存key
     */
    public static final String USER_PERMISSION_KEY_PREFIX = "user:permission:";
    /**
     * 用户菜单的redis缓存key
     */
    public static final String USER_MENU_KEY_PREFIX = "user:menu:";

    /**
     * 用户角色数据权限的redis缓存key
     */
    public static final String USER_DATA_PERMISSION_KEY_PREFIX = "user:dataPermission:";
    /**
     * 用户角色数据sql权限的redis缓存key
     */
    public static final String USER_DATA_PERMISSION_SQL_KEY_PREFIX = "user:dataPermissionSql:";
    /**
     * 用户信息的redis缓存key
     */
    public static final String USER_INFO_KEY_PREFIX = "user:info:";

    /**
     * 系统维护状态
     */
    public static final String MAINTAIN_STATUS = "service_maintain_status";

    /**
     * Like the prefixes above, a key is formed by appending an identifier after the trailing
     * colon.
     */
    public static final String ERROR_FILE_KEY = "error:file:key:";

    /**
     * Paired with ERROR_FILE_KEY; the two prefixes differ only in their middle segment, so keys
     * built from the same identifier do not collide.
     */
    public static final String ERROR_FILE_PAHT = "error:file:path:";

    /**
     * APP菜单缓存redis的key
     */
    public static final String APP_MENU_PREFIX = "appMenu:";

    /**
     * AD方案缓存redis的key
     */
    public static final String AD_TRANS_PREFIX = "adTrans:";

    /**
     * 服务缓存redis的key
     */
    public static final String SERVER_TRANS_PREFIX = "server:";

    /**
     * Each duration is in seconds: 24 * 60 * 60 = 86400 here, then 300, 180 and 3600 below.
     */
    public static final int ONE_DAY = 24 * 60 * 60; // 一天的秒数

    public static final int FIVE_MINUTES = 5 * 60; // 5分钟的秒数

    public static final int THREE_MINUTES = 3 * 60; // 3分钟的秒数

    public static final int ONE_HOUR = 60 * 60; // 1小时的秒数

    /**
     * 图形验证码
     */
    public static final String USER_IMAGE_VERIFICATION_CODE_PREFIX = "user:verificationCode:image:";
    /**
     * 用户登录错误次数
     */
    public static final String USER_LOGIN_ERROR_COUNT_PREFIX = "user:loginErrorCount:";

    /**
     * 重定向
     */
    public static final String REDIRECT = "redirect:";
    /**
     * Spring MVC treats a view name starting with redirect: or forward: specially, so REDIRECT +
     * HOME_PAGE yields "redirect:/control/home", a browser redirect, while FORWARD + LOGIN_PAGE
     * yields a server-side forward to "/toLogin".
     */
    public static final String FORWARD = "forward:";
    public static final String HOME_PAGE = "/control/home";
    public static final String LOGIN_PAGE = "/toLogin";

    /**
     * 验证码编号
     */
    public static final String VALID_CODE = "VALIDCODE";
    public static final String COLLECTION_CODE = "collection"; //文件上传采集
}
