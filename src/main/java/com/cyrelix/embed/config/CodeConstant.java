/*
 * Holds the string result codes returned for operations as six-digit zero-padded values. General
 * codes use the 0000xx range and receipt outcomes use the 0001xx range. The class is marked
 * deprecated and has only public static constants, so callers compare a response code against
 * these strings.
 */
package com.cyrelix.embed.config;

@Deprecated
public class CodeConstant {

    /**
     * 执行结果代码
     */
    public static final String ERROR = "999999";//失败
    /**
     * Compare with equals, since the leading zeros are part of the value and "000000" is not "0";
     * ERROR and FAIL are two separate failure codes, so a failure check that tests only one of
     * them misses the other.
     */
    public static final String SUCCESS = "000000";//成功
    public static final String FAIL = "000001";//失败
    public static final String UNKOWN_URL = "000002";//调用路径错误

    public static final String ACCESS_DENIED = "000003";//非法访问
    /**
     * PARAMS_EMPTY and PARAMS_ERROR share the same description but are distinct codes, so a caller
     * that matches one will not match the other.
     */
    public static final String PARAMS_EMPTY = "000004";//参数错误

    public static final String TOKEN_EMPTY = "000005";//用户令牌为空
    public static final String USER_EMPTY = "000006";//用户为不存在
    public static final String USER_NAME_EMPTY = "000007"; // 用户名为空
    public static final String PASSWORD_EMPTY = "000008"; // 密码不能为空

    public static final String PASSWORD_ERROR = "000009";//密码错误

    public static final String FILE_ERROR = "000010";//文件上传错误

    public static final String PARAMS_ERROR = "000011";//参数错误

    public static final String FILE_GENERROR = "000012";//生成pdf失败

    public static final String MODIFY_PASSWORD_ERROR = "000013";//修改密码失败

    public static final String REMOTE_ERROR = "000014";//远程调用错误

    public static final String REMOTE_DENIED = "000015";//非法或未启用的ip地址

    public static final String PASSWORD_FORMAT_ERROR = "000016";//密码格式错误

    public static final String GEN_VERIFICATION_CODE_ERROR = "000017";//生成验证码错误

    public static final String VERIFICATION_CODE_ERROR = "000018";//验证码错误
    public static final String VERIFICATION_CODE_INVALID = "000019";//验证码已失效
    public static final String VERIFICATION_CODE_EMPTY = "000020";//验证码为空
    public static final String USER_LOGIN_LOCK = "000021";//用户锁定
    public static final String PHONE_EMPTY = "000022";//手机号码为空
    public static final String EMAIL_EMPTY = "000023";//邮箱为空
    public static final String VERIFICATION_CODE_INVALID_SEND= "000024";//邮箱或手机的验证码在发送验证码后五分钟内有效，否则失效
    public static final String VERIFICATION_CODE_SEND_REJECT= "000025";//重新获取(重新开启定时器禁止重新获取)
    public static final String QRCODE_VERIFICATION_CODE_INVALID= "000026";//二维码验证码失效


    /**
     * FILE_UPLOAD_ERROR and FILE_ERROR likewise describe the same failure under two codes.
     */
    public static final String FILE_UPLOAD_ERROR = "000027";//文件上传错误
    /**
     * 临时令牌错误
     */
    public static final String SECURITY_TOKEN_ERROR = "000028";
    /**
     * portal通用错误
     */
    public static final String PORTAL_ERROR = "000029";

    /**
     * Carries no description; it takes the next free general code after PORTAL_ERROR.
     */
    public static final String AGGRID_ERROR = "000030";

    /**
     * portal配置加载失败
     */
    public static final String CONFIG_LOAD_FAIL = "000031";

    public static final String LOCK_PARAM_EMPTY = "000032";//锁定参数错误

    public static final String LOCK_IN_PROGRESS = "000033";//锁定中请稍候

    public static final String DOWNLOAD_FILE = "000034";//下载文件

    public static final String LOGIN_TYPE_ERROR = "000035";//登录字段错误


    /**
     * 收款单返回状态
     */
    public static final String CODE_100 = "000100";//金额计算不正确
    /**
     * Each CODE_N constant equals N left-padded with zeros to six digits, for example CODE_105 is
     * "000105"; CODE_100 starts the receipt range.
     */
    public static final String CODE_101 = "000101";//付款单未生效不能收款
    public static final String CODE_102 = "000102";//已完成不能收款
    public static final String CODE_103 = "000103";//合同和付款单人员部门不一致
    public static final String CODE_104 = "000104";//该付款方式己审核不能多次使用
    public static final String CODE_105 = "000105";//该付款单已使用其它付款方式码不能收款
    public static final String CODE_106 = "000106";//付款金额不一致
    public static final String CODE_107 = "000107";//人员部门不一致不能使用
    public static final String CODE_108 = "000108";//该联系人电话信息不存在不能收款
    public static final String CODE_109 = "000109";//该付款单非该付款人的不能收此订单
    /**
     * CODE_110 ends the receipt range; its failure text is generic, unlike the specific checks
     * above it.
     */
    public static final String CODE_110= "000110";//调用失败


}
