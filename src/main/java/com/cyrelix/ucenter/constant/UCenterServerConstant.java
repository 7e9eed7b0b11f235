/*
 * Holds the fixed strings the login, token, captcha, password and login-page code share, and
 * defines no behaviour of its own. Dotted strings are configuration property names, and
 * colon-separated strings are cache keys. Most *_DEFAULT_VALUE strings pair with a *_CONFIG name
 * of the same stem. Keys that contain %s are templates a caller fills with String.format, while
 * keys without it name one shared entry. Every default is a String, so whoever reads a numeric or
 * boolean setting must parse it.
 */
package com.cyrelix.ucenter.constant;

import cn.lannolin.ucenter.constant.LoginEnum;

import java.util.Arrays;
import java.util.List;

/**
 * Fields of an interface are implicitly public, static and final, so any class reads them without
 * an instance and none can reassign them; implementing the interface brings every name into scope
 * unqualified.
 */
public interface UCenterServerConstant {

    /**
     * Arrays.asList returns a fixed-size list backed by an array, so add or remove throws
     * UnsupportedOperationException, while set would replace the single SAML entry for every
     * reader of this shared field.
     */
    List<LoginEnum> innerUseList = Arrays.asList(LoginEnum.SAML);
    /**
     * 用户登录 鉴权相关
     */
    String LIFECYCLE_ROOT_USER = "root";

    /**
     * A boxed Long: 893 lies outside the -128..127 range that Long.valueOf caches, so comparing
     * two equal ids with == can be false; compare with equals or longValue instead.
     */
    Long LIFECYCLE_ROOT_USER_ID = 893L;
    /**
     * These group names are upper case, and String.equals is case-sensitive, so "PC" does not
     * match the lower-case "pc" agent hash key further down.
     */
    String GROUP_USER_NAME_PC = "PC";
    String GROUP_USER_NAME_MOBILE = "MOBILE";
    /**
     * 请求有效时间
     */
    String LIFECYCLE_USER_LOGIN_SIGNATURE_TIMESTAMP_TIMEOUT_CONFIG = "lifecycle.user.signature.timestamp.timeout";
    /**
     * Of the proxy settings, only referral ("follow"), login value ("name") and proxy type
     * ("default") have default constants here; the URL, principal, protocol, OAuth result, RSA key
     * and encrypt type names have none.
     */
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_LDAP_PRINCIPAL_CONFIG="lifecycle.user.login.authentication.proxy.ldap.principal";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_LDAP_REFERRAL_CONFIG="lifecycle.user.login.authentication.proxy.ldap.referral";
    String LIFECYCLE_USER_LOGIN_NAME_SENSITIVE_CONFIG="lifecycle.user.login.name.sensitive";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_LDAP_PROTOCOL_CONFIG="lifecycle.user.login.authentication.proxy.ldap.protocol";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_LOGIN_VALUE_CONFIG="lifecycle.user.login.authentication.proxy.login.value";
    /**
     * Unlike the integer timeouts, this ratio pairs with a decimal default, "0.25", defined among
     * the defaults below.
     */
    String LIFECYCLE_USER_TOKEN_REFRESH_RATIO_CONFIG="lifecycle.user.token.refresh.ratio";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_LDAP_URL_CONFIG="lifecycle.user.login.authentication.proxy.ldap.url";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_OAUTH_URL_CONFIG="lifecycle.user.login.authentication.proxy.oauth.url";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_OAUTH_RESULT_KEY_CONFIG="lifecycle.user.login.authentication.proxy.oauth.result.key";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_OAUTH_RESULT_VALUE_CONFIG="lifecycle.user.login.authentication.proxy.oauth.result.value";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_OAUTH_RESULT_MSG_CONFIG="lifecycle.user.login.authentication.proxy.oauth.result.msg";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_PASSWORD_RSA_PUBLIC_KEY_CONFIG="lifecycle.user.login.authentication.proxy.password.rsa.public.key";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_PASSWORD_ENCRYPT_TYPE_CONFIG="lifecycle.user.login.authentication.proxy.password.encrypt.type";
    /**
     * 忘记密码相关
     */
    String LIFECYCLE_USER_PASSWORD_RESET_ENABLE_CONFIG = "lifecycle.user.password.reset.enable";
    /** 密码过期**/
    String LIFECYCLE_USER_PASSWORD_EXPIRE_DATE="lifecycle.user.password.expire.date";

    /**
     * 普通密码 是否支持明文
     */
    String LIFECYCLE_USER_PLAIN_PASSWORD_ENABLE_CONFIG = "lifecycle.user.password.plain.enable";
    /**
     * 密码长度
     */
    String LIFECYCLE_USER_PASSWORD_MIN_LENGTH_CONFIG = "lifecycle.user.password.min.length";
    /**
     * The min and max lengths are separate properties; their defaults 6 and 24 keep min below max,
     * but nothing in these constants ties the two configured values together.
     */
    String LIFECYCLE_USER_PASSWORD_MAX_LENGTH_CONFIG = "lifecycle.user.password.max.length";
    /**
     * 密码验证码 key值
     */
    String LIFECYCLE_USER_PASSWORD_CAPTCHA_ENABLE_CONFIG = "lifecycle.user.password.captcha.enable";

    /***
     * 电话 号码修改 密码
     */
    String LIFECYCLE_USER_PHONE_MODIFY_PASSWORD_ENABLE_CONFIG = "lifecycle.user.phone.modify.password.enable";
    /**
     * The TIPS names have no DEFAULT_VALUE partner here, unlike the phone and mail ENABLE names
     * beside them, which both default to "true".
     */
    String LIFECYCLE_USER_PHONE_MODIFY_PASSWORD_TIPS = "lifecycle.user.phone.modify.password.tips";
    String LIFECYCLE_USER_MAIL_MODIFY_PASSWORD_ENABLE_CONFIG = "lifecycle.user.mail.modify.password.enable";
    String LIFECYCLE_USER_MAIL_MODIFY_PASSWORD_TIPS = "lifecycle.user.mail.modify.password.tips";
    /**
     * 登录IP白名单
     */
    String LIFECYCLE_USER_LOGIN_WHITE_LIST_ENABLE_CONFIG = "lifecycle.user.login.white.list.enable";
    /**
     * 登录 是否支持微信登录
     */
    String LIFECYCLE_USER_LOGIN_WECHAT_ENABLE_CONFIG = "lifecycle.user.login.wechat.enable";
    /**
     *登录，是否支持SAML免登
     */
    String LIFECYCLE_USER_LOGIN_SAML_ENABLE_CONFIG = "lifecycle.user.login.saml.enable";
    /**
     * 旧token失效时间
     */
    String LIFECYCLE_USER_OLD_TOKEN_TIMEOUT_CONFIG = "lifecycle.user.old.token.timeout";
    /**
     * 微信生成token 过期时间
     */
    String LIFECYCLE_USER_WECHAT_TOKEN_TIMEOUT_CONFIG = "lifecycle.user.wechat.token.timeout";
    /**
     * 微信码 相关
     * LIFECYCLE_USER_WECHAT_QRCODE_PAGE_CONFIG
     * LIFECYCLE_USER_WECHAT_QRCODE_CHECK_PATH_CONFIG
     * LIFECYCLE_USER_WECHAT_QRCODE_RGB_CONFIG
     * LIFECYCLE_USER_WECHAT_QRCODE_AUTO_COLOR_CONFIG
     * LIFECYCLE_USER_WECHAT_QRCODE_HYALINE_CONFIG
     * LIFECYCLE_USER_WECHAT_QRCODE_ENV_VERSION_CONFIG
     * LIFECYCLE_USER_WECHAT_QRCODE_WIDTH_CONFIG
     */
    String LIFECYCLE_USER_WECHAT_QRCODE_PAGE_CONFIG = "lifecycle.user.wechat.qrcode.page";
    /**
     * Several QR-code names use underscores inside a segment (check_path, auto_color,
     * env_version), so a lookup must use these exact strings, not a dotted variant.
     */
    String LIFECYCLE_USER_WECHAT_QRCODE_CHECK_PATH_CONFIG = "lifecycle.user.wechat.qrcode.check_path";
    String LIFECYCLE_USER_WECHAT_QRCODE_RGB_CONFIG = "lifecycle.user.wechat.qrcode.rgb";
    String LIFECYCLE_USER_WECHAT_QRCODE_AUTO_COLOR_CONFIG = "lifecycle.user.wechat.qrcode.auto_color";
    String LIFECYCLE_USER_WECHAT_QRCODE_HYALINE_CONFIG = "lifecycle.user.wechat.qrcode.hyaline";
    String LIFECYCLE_USER_WECHAT_QRCODE_ENV_VERSION_CONFIG = "lifecycle.user.wechat.qrcode.env_version";
    /**
     * Width pairs with default "430", and check_path, auto_color and hyaline have defaults too;
     * page, rgb and env_version have no default constant.
     */
    String LIFECYCLE_USER_WECHAT_QRCODE_WIDTH_CONFIG = "lifecycle.user.wechat.qrcode.width";
    /**
     * refresh_Token 刷新最大值
     */
    String LIFECYCLE_USER_REFRESH_TOKEN_MAX_COUNT_CONFIG = "lifecycle.user.refresh.token.max.count";
    /**
     * token刷新策略
     */
    String LIFECYCLE_USER_TOKEN_REFRESH_STRATEGY_CONFIG = "lifecycle.user.token.refresh.strategy";
    /**
     * 登录 剔除策略
     */
    String LIFECYCLE_USER_LOGIN_KICK_STRATEGY_CONFIG = "lifecycle.user.login.kick.strategy";
    /**
     * refresh_token 过期时间
     */
    String LIFECYCLE_USER_REFRESH_TOKEN_TIMEOUT_CONFIG = "lifecycle.user.refresh.token.timeout";
    /**
     * 登录通告信息
     */
    String LIFECYCLE_USER_LOGIN_NOTATION_ENABLE_CONFIG = "lifecycle.user.login.notation.enable";
    /**
     * token 过期时间
     */
    String LIFECYCLE_USER_TOKEN_TIMEOUT_CONFIG = "lifecycle.user.token.timeout";
    /**
     * ticket 过期时间
     */
    String LIFECYCLE_USER_TICKET_TIMEOUT_CONFIG = "lifecycle.user.ticket.timeout";
    /**
     * token 濒死时间
     */
    String LIFECYCLE_USER_TOKEN_DYING_TIMEOUT_CONFIG = "lifecycle.user.token.dying.timeout";
    /**
     * token 踢出限制时间
     */
    String LIFECYCLE_USER_TOKEN_KICK_TIMEOUT_CONFIG = "lifecycle.user.token.kick.timeout";
    /**
     * 登录页 版权信息
     */
    String LIFECYCLE_USER_LOGIN_COPYRIGHT_CONFIG = "lifecycle.user.login.copyright";
    /**
     * 代理模式 配置
     */
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_TYPE_CONFIG = "lifecycle.user.login.authentication.proxy.type";
    /**
     * 验证码 邮件 标题
     */
    String LIFECYCLE_USER_CAPTCHA_MAIL_SUBJECT_CONFIG = "lifecycle.user.captcha.mail.subject";
    /**
     * The mail subject and phone template id have no default; the image, phone and mail captcha
     * timeouts each default to "60", and the QR-code timeout to "300".
     */
    String LIFECYCLE_USER_CAPTCHA_PHONE_TEMPLATE_ID_CONFIG = "lifecycle.user.captcha.phone.template-id";
    String LIFECYCLE_USER_CAPTCHA_IMAGE_TIMEOUT_CONFIG = "lifecycle.user.captcha.image.timeout";
    String LIFECYCLE_USER_CAPTCHA_PHONE_TIMEOUT_CONFIG = "lifecycle.user.captcha.phone.timeout";
    String LIFECYCLE_USER_CAPTCHA_MAIL_TIMEOUT_CONFIG = "lifecycle.user.captcha.mail.timeout";
    String LIFECYCLE_USER_WECHAT_QRCODE_TIMEOUT_CONFIG = "lifecycle.user.wechat.qrcode.timeout";
    /**
     * 扫码后 token过期时间
     */
    String LIFECYCLE_USER_WECHAT_QRCODE_SCANNED_TIMEOUT_CONFIG = "lifecycle.user.wechat.qrcode.scanned.timeout";
    /**
     * 验证码 长度
     */
    String LIFECYCLE_USER_CAPTCHA_IMAGE_LENGTH_CONFIG = "lifecycle.user.captcha.image.length";
    /**
     * 验证码图片中去除 部分验证码
     */
    String LIFECYCLE_USER_CAPTCHA_IMAGE_EXCLUDE_CONFIG = "lifecycle.user.captcha.image.exclude";
    /**
     * Phone and mail captcha lengths both default to "6", image captcha length to "4";
     * Integer.parseInt on these gives 6 and 4.
     */
    String LIFECYCLE_USER_CAPTCHA_PHONE_LENGTH_CONFIG = "lifecycle.user.captcha.phone.length";
    String LIFECYCLE_USER_CAPTCHA_MAIL_LENGTH_CONFIG = "lifecycle.user.captcha.mail.length";

    /**
     * 密码校验
     */
    String LIFECYCLE_USER_PASSWORD_VALIDATOR_TYPE_CONFIG = "lifecycle.user.password.validator.type";
    /**
     * Pattern and error message have no default constants; only the validator type does,
     * defaulting to "length".
     */
    String LIFECYCLE_USER_PASSWORD_VALIDATOR_PATTERN_CONFIG = "lifecycle.user.password.validator.pattern";
    String LIFECYCLE_USER_PASSWORD_VALIDATOR_ERROR_MESSAGE_CONFIG = "lifecycle.user.password.validator.error.msg";
    /**
     * 密码登录 错误次数 锁定账号
     */
    String LIFECYCLE_USER_PASSWORD_LOGIN_FAIL_CACHE = "lifecycle:user:login:fail:%s";
    /**
     * Both keys take one %s argument: String.format(LIFECYCLE_USER_PASSWORD_LOGIN_FAIL_CACHE,
     * "42") gives lifecycle:user:login:fail:42. A null argument is formatted as the text null, so
     * every such call would land on one key.
     */
    String LIFECYCLE_USER_LOCK_LOGIN_FAIL_CACHE = "lifecycle:user:lock:login:%s";

    /**
     * lifecycle 默认公钥/私钥
     */
    String LIFECYCLE_USER_PUBLIC_KEY_CACHE = "lifecycle:user:key:public";
    /**
     * Neither key has a %s, so each names one entry shared by all callers rather than one per
     * user.
     */
    String LIFECYCLE_USER_PRIVATE_KEY_CACHE = "lifecycle:user:key:private";
    /**
     * 微信登录 access_token缓存
     */
    String LIFECYCLE_USER_WECHAT_ACCESS_TOKEN = "lifecycle:user:wechat:token";

    /**
     * Lock keys start with lifecycle:lock: while data keys start with lifecycle:user:, so no lock
     * key shares a prefix with the data it sits beside.
     */
    String LIFECYCLE_USER_LOCK_REFRESH_TOKEN_CACHE = "lifecycle:lock:refresh:token:%s";
    /**
     * These two locks have no %s; String.format ignores surplus arguments, so every caller gets
     * exactly the same key whatever it passes.
     */
    String LIFECYCLE_USER_LOCK_KEYPAIR_CACHE = "lifecycle:lock:keypair";
    String LIFECYCLE_USER_LOCK_WECHAT_TOKEN_CACHE = "lifecycle:lock:wechat:token";
    /**
     * 微信登录 用户刷不同事件 发送不同微信码 参数为新生成的唯一id
     */
    String LIFECYCLE_USER_LOCK_WECHAT_SCENE_CACHE = "lifecycle:lock:wechat:scene:%s";
    /**
     * 微信登录 用户 扫码的动态id 缓存 微信码的唯一id 因为每次点击刷新会生成新的SCENE
     */
    String LIFECYCLE_USER_WECHAT_SCENE_CACHE = "lifecycle:user:wechat:scene:%s";
    /**
     * 用户信息 缓存
     */
    String LIFECYCLE_USER_LOCK_USER_INFO_CACHE = "lifecycle:lock:user:info:%s";
    /**
     * The basic and attrs templates take the same argument, so one id yields two distinct keys,
     * e.g. 42 gives lifecycle:user:info:basic:42 and lifecycle:user:info:attrs:42.
     */
    String LIFECYCLE_USER_INFO_BASIC_CACHE = "lifecycle:user:info:basic:%s";
    String LIFECYCLE_USER_INFO_ATTRS_CACHE = "lifecycle:user:info:attrs:%s";

    /**
     * Follows the lock pattern: formatting with an id of 42 gives lifecycle:lock:user:kick:42.
     */
    String LIFECYCLE_USER_LOCK_KICK_CACHE = "lifecycle:lock:user:kick:%s";
    /**
     * agent 缓存
     */
    String LIFECYCLE_USER_AGENT_PC_HASH_KEY = "pc";
    /**
     * These short values carry neither a lifecycle prefix nor %s, unlike the cache keys around
     * them.
     */
    String LIFECYCLE_USER_AGENT_MOBILE_HASH_KEY = "mobile";
    /**
     * This value and the refresh-token, token and ticket BASIC_HASH_KEY values all equal "basic",
     * so code holding only the value cannot tell which of the four constants produced it.
     */
    String LIFECYCLE_USER_LOGIN_INFO_BASIC_HASH_KEY = "basic";
    String LIFECYCLE_USER_LOGIN_INFO_BASIC_CACHE = "lifecycle:user:login:info:basic:%s";
    String LIFECYCLE_USER_LOGIN_INFO_ATTRS_CACHE = "lifecycle:user:login:info:attrs:%s";
    /**
     * Formatted per id like the other templates; with 42 it gives lifecycle:user:online:list:42.
     */
    String LIFECYCLE_USER_ONLINE_LIST_BASIC_CACHE = "lifecycle:user:online:list:%s";
    /**
     * Online limits come in two tiers: ordinary PC and mobile limits default to "1", root ones to
     * "10". The config names put ROOT before the device (ROOT_PC) but the default names put it
     * after (PC_ROOT).
     */
    String LIFECYCLE_USER_ONLINE_PC_LIMIT_CONFIG = "lifecycle.user.online.pc.limit";
    String LIFECYCLE_USER_ONLINE_MOBILE_LIMIT_CONFIG = "lifecycle.user.online.mobile.limit";
    String LIFECYCLE_USER_ONLINE_ROOT_PC_LIMIT_CONFIG = "lifecycle.user.online.root.pc.limit";
    String LIFECYCLE_USER_ONLINE_ROOT_MOBILE_LIMIT_CONFIG = "lifecycle.user.online.root.mobile.limit";
    /**
     * Integer.parseInt(LIFECYCLE_USER_ONLINE_PC_LIMIT_DEFAULT_VALUE) gives 1, while the root PC
     * default parses to 10.
     */
    String LIFECYCLE_USER_ONLINE_PC_LIMIT_DEFAULT_VALUE = "1";
    String LIFECYCLE_USER_ONLINE_MOBILE_LIMIT_DEFAULT_VALUE = "1";
    String LIFECYCLE_USER_ONLINE_PC_ROOT_LIMIT_DEFAULT_VALUE = "10";
    String LIFECYCLE_USER_ONLINE_MOBILE_ROOT_LIMIT_DEFAULT_VALUE = "10";
    /**
     * refresh_token 基本信息缓存
     */
    String LIFECYCLE_USER_REFRESH_TOKEN_INFO_BASIC_HASH_KEY = "basic";
    /**
     * With id 42 this gives lifecycle:user:refresh:token:info:42, distinct from the plain token
     * info key below.
     */
    String LIFECYCLE_USER_REFRESH_TOKEN_INFO_CACHE = "lifecycle:user:refresh:token:info:%s";
    /**
     * token 信息缓存
     */
    String LIFECYCLE_USER_TOKEN_INFO_BASIC_HASH_KEY = "basic";
    String LIFECYCLE_USER_TICKET_INFO_BASIC_HASH_KEY = "basic";
    /**
     * Token and ticket keys differ only in one segment, so one id formats to two entries, e.g.
     * lifecycle:user:token:info:42 and lifecycle:user:ticket:info:42.
     */
    String LIFECYCLE_USER_TOKEN_INFO_CACHE = "lifecycle:user:token:info:%s";
    String LIFECYCLE_USER_TICKET_INFO_CACHE = "lifecycle:user:ticket:info:%s";
    /**
     * 验证码图片 基本信息缓存
     */
    String LIFECYCLE_USER_CAPTCHA_IMAGE_INFO_CACHE = "lifecycle:user:captcha:image:%s";
    /**
     * 手机验证码 基本信息缓存
     */
    String LIFECYCLE_USER_CAPTCHA_PHONE_INFO_CACHE = "lifecycle:user:captcha:phone:%s";
    /**
     * 邮件验证码 基本信息缓存
     */
    String LIFECYCLE_USER_CAPTCHA_MAIL_INFO_CACHE = "lifecycle:user:captcha:mail:%s";

    /**
     * 用户登录 默认值
     */
    String LIFECYCLE_USER_PLAIN_PASSWORD_ENABLE_DEFAULT_VALUE = "true";
    /**
     * Boolean defaults are the strings "true" or "false"; Boolean.parseBoolean returns false for
     * any other text, including null.
     */
    String LIFECYCLE_USER_PASSWORD_RESET_ENABLE_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_PASSWORD_CAPTCHA_ENABLE_DEFAULT_VALUE = "true";
    String LIFECYCLE_USER_CAPTCHA_IMAGE_LENGTH_DEFAULT_VALUE = "4";
    String LIFECYCLE_USER_CAPTCHA_IMAGE_EXCLUDE_DEFAULT_VALUE = "";
    String LIFECYCLE_USER_CAPTCHA_PHONE_LENGTH_DEFAULT_VALUE = "6";
    String LIFECYCLE_USER_CAPTCHA_IMAGE_TIMEOUT_DEFAULT_VALUE = "60";
    String LIFECYCLE_USER_CAPTCHA_PHONE_TIMEOUT_DEFAULT_VALUE = "60";
    String LIFECYCLE_USER_CAPTCHA_MAIL_LENGTH_DEFAULT_VALUE = "6";
    String LIFECYCLE_USER_CAPTCHA_MAIL_TIMEOUT_DEFAULT_VALUE = "60";
    /**
     * The QR-code default 300 is five times the 60 used for the captcha timeouts and for the
     * scanned timeout below.
     */
    String LIFECYCLE_USER_WECHAT_QRCODE_TIMEOUT_DEFAULT_VALUE = "300";
    /**
     * 微信登录 扫码后60秒过期
     */
    String LIFECYCLE_USER_WECHAT_QRCODE_SCANNED_TIMEOUT_DEFAULT_VALUE = "60";
    /**
     * Like the other boolean defaults, these parse with Boolean.parseBoolean: check_path to true,
     * auto_color and hyaline to false.
     */
    String LIFECYCLE_USER_WECHAT_QRCODE_CHECK_PATH_DEFAULT_VALUE = "true";
    String LIFECYCLE_USER_WECHAT_QRCODE_AUTO_COLOR_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_WECHAT_QRCODE_HYALINE_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_WECHAT_QRCODE_WIDTH_DEFAULT_VALUE = "430";
    /**
     * The refresh-token default 604800 is exactly 7 × 86400, the token default; the ticket default
     * 600 is smaller than both. All three parse with Integer.parseInt.
     */
    String LIFECYCLE_USER_REFRESH_TOKEN_TIMEOUT_DEFAULT_VALUE = "604800";
    String LIFECYCLE_USER_TOKEN_TIMEOUT_DEFAULT_VALUE = "86400";
    String LIFECYCLE_USER_TICKET_TIMEOUT_DEFAULT_VALUE = "600";
    /**
     * The dying and kick defaults are both "300", as is the old-token default below, each far
     * below the token default of 86400.
     */
    String LIFECYCLE_USER_TOKEN_DYING_TIMEOUT_DEFAULT_VALUE = "300";
    String LIFECYCLE_USER_TOKEN_KICK_TIMEOUT_DEFAULT_VALUE = "300";
    /**
     * With the "length" validator type as default, the configured range starts at 6 and 24.
     */
    String LIFECYCLE_USER_PASSWORD_MIN_LENGTH_DEFAULT_VALUE = "6";
    String LIFECYCLE_USER_PASSWORD_MAX_LENGTH_DEFAULT_VALUE = "24";
    String LIFECYCLE_USER_PASSWORD_VALIDATOR_TYPE_DEFAULT_VALUE = "length";
    /**
     * Both modify-password flags default to true, while whitelist, notation, WeChat and SAML login
     * default to false.
     */
    String LIFECYCLE_USER_PHONE_MODIFY_PASSWORD_DEFAULT_VALUE = "true";
    String LIFECYCLE_USER_MAIL_MODIFY_PASSWORD_DEFAULT_VALUE = "true";
    String LIFECYCLE_USER_LOGIN_WHITE_LIST_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_LOGIN_NOTATION_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_LOGIN_WECHAT_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_LOGIN_SAML_DEFAULT_VALUE = "false";
    /**
     * Pairs with LIFECYCLE_USER_LOGIN_SIGNATURE_TIMESTAMP_TIMEOUT_CONFIG; parses to 60.
     */
    String LIFECYCLE_USER_LOGIN_SIGNATURE_TIMESTAMP_TIMEOUT_DEFAULT_VALUE = "60";
    /**
     * These defaults are words rather than numbers: proxy type and refresh strategy "default",
     * referral "follow", login value "name", kick strategy "none".
     */
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_TYPE_DEFAULT_VALUE = "default";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_LDAP_REFERRAL_DEFAULT_VALUE = "follow";
    String LIFECYCLE_USER_LOGIN_AUTHENTICATION_PROXY_LOGIN_VALUE_DEFAULT_VALUE = "name";
    String LIFECYCLE_USER_TOKEN_REFRESH_STRATEGY_DEFAULT_VALUE = "default";
    String LIFECYCLE_USER_LOGIN_KICK_STRATEGY_DEFAULT_VALUE = "none";
    /**
     * "0.25" is a decimal: Double.parseDouble gives 0.25, while Integer.parseInt or Long.parseLong
     * throws NumberFormatException.
     */
    String LIFECYCLE_USER_TOKEN_REFRESH_RATIO_DEFAULT_VALUE = "0.25";
    /**
     * Integer.parseInt gives 7 here; note 7 is also the factor between the refresh-token and token
     * timeout defaults above.
     */
    String LIFECYCLE_USER_REFRESH_TOKEN_MAX_COUNT_DEFAULT_VALUE = "7";
    String LIFECYCLE_USER_OLD_TOKEN_TIMEOUT_DEFAULT_VALUE = "300";
    /**
     * The WeChat token default 5400 is larger than the 300 used for the old-token timeout beside
     * it.
     */
    String LIFECYCLE_USER_WECHAT_TOKEN_TIMEOUT_DEFAULT_VALUE = "5400";
    String LIFECYCLE_USER_LOGIN_NAME_SENSITIVE_DEFAULT_VALUE = "true";
    /**
     * Although placed among the defaults, this is a dotted property name, and it has no default
     * constant.
     */
    String LIFECYCLE_USER_NOT_LOGIN_URL_CONFIG = "lifecycle.user.not.login.redirect.url";


    /**
     * 用户登录 页面相关
     */

    String LIFECYCLE_USER_LOGIN_BACKGROUND_IMAGE_URL_CONFIG = "lifecycle.user.login.background.image.url";

    /**
     * The captcha mail content location sits among the login-page names; neither it nor the image
     * URL names here have default constants.
     */
    String LIFECYCLE_USER_CAPTCHA_MAIL_CONTENT_LOCATION_CONFIG = "lifecycle.user.captcha.mail.content.location";

    String LIFECYCLE_USER_LOGIN_LEFT_BIG_IMAGE_URL_CONFIG = "lifecycle.user.login.left.big.image.url";

    String LIFECYCLE_USER_LOGIN_LOGO_IMAGE_URL_CONFIG = "lifecycle.user.login.logo.image.url";

    String LIFECYCLE_USER_LOGIN_TITLE_IMAGE_URL_CONFIG = "lifecycle.user.login.title.image.url";

    String LIFECYCLE_USER_LOGIN_USER_LOGO_IMAGE_URL_CONFIG = "lifecycle.user.login.user.logo.image.url";

    /**
     * Switch language and switch theme both default to "true", defined below.
     */
    String LIFECYCLE_USER_LOGIN_SWITCH_LANGUAGE_ENABLE_CONFIG = "lifecycle.user.login.switch.language.enable";

    String LIFECYCLE_USER_LOGIN_SWITCH_THEME_ENABLE_CONFIG = "lifecycle.user.switch.theme.enable";
    /**
     * 工作台 右侧 是否需要连接 展示
     */
    String LIFECYCLE_USER_LOGIN_SHARE_LINK_ENABLE_CONFIG = "lifecycle.user.login.share.link.enable";
    /**
     * 视图 schema是否可见
     */
    String LIFECYCLE_USER_LOGIN_DISPLAY_SCHEMA_ENABLE_CONFIG = "lifecycle.user.login.display.schema.enable";
    /**
     * 菜单样式
     */
    String LIFECYCLE_USER_LOGIN_MENU_TYPE_CONFIG = "lifecycle.user.login.menu.type";

    /**
     * Defaults to "false"; the menu type defaults to "horizontal".
     */
    String LIFECYCLE_USER_OPTION_CUSTOM_ENABLE_CONFIG = "lifecycle.user.menu.option.custom.enable";
    String LIFECYCLE_USER_LOGIN_HTML_HEAD_TITLE_CONFIG = "lifecycle.user.login.html.head.title";
    String LIFECYCLE_USER_LOGIN_MAIL_SUPPORT_CONFIG = "lifecycle.user.login.mail.support";
    String LIFECYCLE_USER_LOGIN_PHONE_SUPPORT_CONFIG = "lifecycle.user.login.phone.support";
    /**
     * UI type, master URL and HTML head title have no default constant, and
     * LIFECYCLE_USER_LOGIN_UI_TYPE lacks the _CONFIG suffix despite being a dotted property name.
     */
    String LIFECYCLE_USER_LOGIN_UI_TYPE = "lifecycle.user.login.ui.type";
    String LIFECYCLE_USER_LOGIN_MASTER_URL_CONFIG = "lifecycle.user.login.master.url";

    /**
     * 默认值
     */
    String LIFECYCLE_USER_LOGIN_SWITCH_LANGUAGE_DEFAULT_VALUE = "true";

    /**
     * Boolean.parseBoolean on these "true" defaults gives true for theme, share link and schema
     * display.
     */
    String LIFECYCLE_USER_LOGIN_SWITCH_THEME_DEFAULT_VALUE = "true";

    String LIFECYCLE_USER_LOGIN_SHARE_LINK_DEFAULT_VALUE = "true";

    String LIFECYCLE_USER_LOGIN_DISPLAY_SCHEMA_DEFAULT_VALUE = "true";
    /**
     * Mail and phone login support both default to false.
     */
    String LIFECYCLE_USER_LOGIN_MAIL_SUPPORT_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_LOGIN_PHONE_SUPPORT_DEFAULT_VALUE = "false";
    String LIFECYCLE_USER_LOGIN_MENU_TYPE_DEFAULT_VALUE = "horizontal";
    /**
     * Pairs with LIFECYCLE_USER_OPTION_CUSTOM_ENABLE_CONFIG; the menu type default above is a
     * word, not a flag.
     */
    String LIFECYCLE_USER_OPTION_CUSTOM_DEFAULT_VALUE = "false";


    /**
     * 图片验证码美化相关
     */

    String LIFECYCLE_USER_CAPTCHA_IMAGE_WIDTH_CONFIG = "lifecycle.user.captcha.image.width";

    /**
     * Defaults below: width 200, height 100, line count 150, circle count 0, thickness 4, type
     * "circle".
     */
    String LIFECYCLE_USER_CAPTCHA_IMAGE_HEIGHT_CONFIG = "lifecycle.user.captcha.image.height";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_LINE_COUNT_CONFIG = "lifecycle.user.captcha.image.line.count";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_CIRCLE_COUNT_CONFIG = "lifecycle.user.captcha.image.circle.count";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_THICKNESS_COUNT_CONFIG = "lifecycle.user.captcha.image.thickness";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_TYPE_CONFIG = "lifecycle.user.captcha.image.type";

    /**
     * 登录失败 限制
     */
    String LIFECYCLE_USER_PASSWORD_LOGIN_FAIL_MAX_COUNT_CONFIG = "lifecycle.user.password.login.fail.max.count";
    /**
     * Pair with the "-1" max-count and "300" lock-timeout defaults below.
     */
    String LIFECYCLE_USER_PASSWORD_LOCK_LOGIN_TIMEOUT_CONFIG = "lifecycle.user.password.lock.login.timeout";
    /***
     * 密码加密方式
     */
    String LIFECYCLE_USER_PASSWORD_ENCRYPT_METHOD = "lifecycle.user.password.encrypt.method";

    /**
     * 图片验证码美化相关 默认值
     */
    String LIFECYCLE_USER_CAPTCHA_IMAGE_WIDTH_DEFAULT_VALUE = "200";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_HEIGHT_DEFAULT_VALUE = "100";

    /**
     * The line default "150" pairs with LIFECYCLE_USER_CAPTCHA_IMAGE_LINE_COUNT_CONFIG, whose name
     * carries COUNT while this one does not.
     */
    String LIFECYCLE_USER_CAPTCHA_IMAGE_LINE_DEFAULT_VALUE = "150";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_CIRCLE_DEFAULT_VALUE = "0";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_THICKNESS_DEFAULT_VALUE = "4";

    String LIFECYCLE_USER_CAPTCHA_IMAGE_TYPE_DEFAULT_VALUE = "circle";

    /**
     * Integer.parseInt gives -1, a value below any real count of failed attempts.
     */
    String LIFECYCLE_USER_PASSWORD_LOGIN_FAIL_MAX_COUNT_DEFAULT_VALUE = "-1";
    String LIFECYCLE_USER_PASSWORD_LOCK_LOGIN_TIMEOUT_DEFAULT_VALUE = "300";
    String LIFECYCLE_USER_PASSWORD_ENCRYPT_DEFAULT_VALUE = "bcrypt";

    /**
     * 是否允许用户配置多语言配置
     */
    String LIFECYCLE_USER_LANGUAGE_PERMISSION_ENABLE_CONFIG = "lifecycle.user.language.permission.enable";

    /**
     * Pairs with LIFECYCLE_USER_LANGUAGE_PERMISSION_ENABLE_CONFIG; parses to false.
     */
    String LIFECYCLE_USER_LANGUAGE_PERMISSION_DEFAULT_VALUE = "false";
    /**
     * 登录按钮 背景图，颜色，图片地址，字体颜色 bgColor,
     */
    String LIFECYCLE_USER_LOGIN_BUTTON_STYLE_CONFIG = "lifecycle.user.login.button.style";
    /**
     * 登录 输入区域 背景图片地址
     */
    String LIFECYCLE_USER_LOGIN_INPUT_BACKGROUND_IMAGE_URL_CONFIG = "lifecycle.user.login.input.background_image_url";
    /**
     * Button style, input background and props name have no default constants here.
     */
    String LIFECYCLE_USER_LOGIN_PROPS_NAME_CONFIG = "lifecycle.user.login.props.name";

    /**
     * tampermonkey 相关配置
     */
    String LIFECYCLE_TAMPERMONKEY_ENABLE_CONFIG = "lifecycle.tampermonkey.enable";
    /**
     * The enable flag defaults to "false"; LIFECYCLE_TAMPERMONKEY_CONFIG names a separate property
     * with no default constant.
     */
    String LIFECYCLE_TAMPERMONKEY_DEFAULT_VALUE = "false";
    String LIFECYCLE_TAMPERMONKEY_CONFIG = "lifecycle.tampermonkey.config";
}
