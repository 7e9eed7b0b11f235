/*
 * Serves the user-center front end by building the signed-in user's menu tree from permitted
 * B_MENU rows, resolving user-script settings, and assembling the login-page configuration from
 * properties, translations and an optional ad_sql JSON row. It also hands out one RSA public key
 * shared through Redis; a Redisson lock ensures a single instance generates the pair. The captcha
 * and WeChat QR methods follow one pattern: create a code or scene, store a JSON object in Redis
 * under a prefixed key with an expiry, and return only the sign that locates that entry. The menu
 * path runs getUserMenu, then convertAppMenuDTO for each row, then the getMenuTree recursion,
 * which is backed by getMenuListByParentId.
 */
package com.cyrelix.ucenter.service.impl;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.img.ImgUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.SecureUtil;
import cn.lannolin.autoconfigure.support.MailSupport;
import cn.lannolin.autoconfigure.support.SmsSupport;
import cn.lannolin.common.domain.mail.MailParams;
import cn.lannolin.common.domain.mail.pojo.MailReceiver;
import cn.lannolin.common.domain.sms.SmsParams;
import cn.lannolin.commons.minio.MinioSimpleTemplate;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.constant.PasswordModifyEnum;
import cn.lannolin.ucenter.constant.PasswordValidatorEnum;
import cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature;
import cn.lannolin.ucenter.domain.vo.ForgetPasswordDisplayVO;
import cn.lannolin.ucenter.domain.vo.UserImageCaptchaVO;
import cn.lannolin.ucenter.domain.vo.UserLoginConfigVO;
import cn.lannolin.ucenter.domain.vo.UserLoginDisplayVO;
import cn.lannolin.ucenter.domain.vo.UserMailCaptchaVO;
import cn.lannolin.ucenter.domain.vo.UserMenuVO;
import cn.lannolin.ucenter.domain.vo.UserPhoneCaptchaVO;
import cn.lannolin.ucenter.domain.vo.UserQrCodeVO;
import cn.lannolin.ucenter.domain.vo.UserScriptsConfigVO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.manager.UserManager;
import cn.lannolin.ucenter.service.UCenterBaseService;
import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.ucenter.factory.CaptchaFactory;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.mapper.BLanguageMapper;
import com.cyrelix.ucenter.mapper.BMenuMapper;
import com.cyrelix.ucenter.model.BLanguage;
import com.cyrelix.ucenter.model.BMenu;
import com.cyrelix.ucenter.model.Users;
import com.cyrelix.ucenter.service.UCenterConfigurationService;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;
import com.cyrelix.ucenter.wechat.service.WechatService;
import com.cyrelix.ucenter.wechat.service.pojo.WechatSceneObject;

import java.awt.Image;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

@Service
public class UCenterConfigurationServiceImpl implements UCenterConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(UCenterConfigurationServiceImpl.class);

    /**
     * Shared by all threads. It is used only by randomDigits, so phone and mail codes come from a
     * cryptographically strong source.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Holds every Redis value this class writes as plain strings: Base64 RSA keys, JSON captcha
     * signatures and JSON WeChat scene objects.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private UCenterBaseService uCenterBaseService;

    /**
     * Supplies the distributed lock in getPubKey, so concurrent instances do not each generate and
     * overwrite a key pair.
     */
    @Autowired
    private RedissonClient redissonClient;

    @Resource
    private BMenuMapper bMenuMapper;

    @Resource
    private BLanguageMapper bLanguageMapper;

    @Autowired
    private SmsSupport smsSupport;

    @Autowired
    private MailSupport mailSupport;

    /**
     * Renders the named "captcha" template when no custom mail template location is configured or
     * none can be loaded.
     */
    @Autowired
    private TemplateEngine templateEngine;

    /**
     * Renders mail template text loaded at run time from MinIO or a local file, rather than a
     * template looked up by name.
     */
    @Autowired
    private TemplateEngine stringTemplateEngine;

    @Autowired
    private MinioSimpleTemplate minioSimpleTemplate;

    /**
     * Used only in getLoginConfig to read one value from the ad_sql table by name.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private UserService userService;

    @Autowired
    private WechatService wechatService;

    /**
     * Returns the descendants of the first permitted menu whose code equals code, not that menu
     * itself. A null code or no match gives an empty list. Example: rows A(id 1, code "main"),
     * B(id 2, parent 1, seq 2), C(id 3, parent 1, seq 1) and D(id 4, parent 3) with code "main"
     * give [C with children [D], B].
     */
    @Override
    @Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
    public List<UserMenuVO> getUserMenu(String code) {
        // Runs before UserManager.getUserLoginInfo, so the language and permission data read next
        // belong to a checked session.
        uCenterBaseService.checkUserLoginInfo();

        UserLoginInfo userLoginInfo = UserManager.getUserLoginInfo();
        // The permission SQL fragment for B_MENU is handed to the mapper, so only rows the user
        // may see reach the tree.
        String userTablePermissionSql = UCenterServerUtil.getUserPermissionSql("B_MENU");
        List<BMenu> bMenuList = bMenuMapper.getUserBMenuList(userTablePermissionSql, userLoginInfo.getLanguage());
        List<UserMenuVO> userMenuVOList = new ArrayList<>();
        for (BMenu bMenu : bMenuList) {
            UserMenuVO userMenuVO = this.convertAppMenuDTO(bMenu);
            userMenuVOList.add(userMenuVO);
        }
        UserMenuVO codeMenu = null;
        if(code != null) {
            for(UserMenuVO userMenuVO : userMenuVOList) {
                // The break makes the first match win when several menus share a code.
                if(userMenuVO.getCode() != null && userMenuVO.getCode().equals(code)){
                    codeMenu = userMenuVO;
                    break;
                }
            }
        }
        if (Objects.isNull(codeMenu)) {
            return new ArrayList<>();
        }
        // The matched menu's id becomes the root parent id, so the result starts one level below
        // it.
        return this.getMenuTree(userMenuVOList, codeMenu.getId());
    }

    /**
     * Returns scripts only when lifecycle.tampermonkey.enable is true. It then tries three local
     * properties in order: the key suffixed with the session token, the key suffixed with the user
     * id (for example "lifecycle.tampermonkey.config_42"), then the bare key. The first non-empty
     * value wins and sets enable to true. If every lookup is empty, or the flag is off, enable is
     * false and scripts are left unset.
     */
    @Override
    @Transactional(transactionManager = "oracleManager", readOnly = true, rollbackFor = Exception.class)
    public UserScriptsConfigVO getTampermonkey() {
        uCenterBaseService.checkUserLoginInfo();
        UserLoginInfo userLoginInfo = UserManager.getUserLoginInfo();
        Long userId = userLoginInfo.getUserId();
        String token = userLoginInfo.getToken();
        UserScriptsConfigVO userScriptsConfigVO = new UserScriptsConfigVO();
        // BooleanUtil.toBoolean maps any value it does not treat as true, including the "false"
        // default, to false.
        boolean tampermonkeyFlag = BooleanUtil.toBoolean(ConfigManager.getLocalProperty("lifecycle.tampermonkey.enable", "false"));
        //1.判断是否输入油猴配置
        if(tampermonkeyFlag){
            //2.判断本地配置有无
            String tokenScripts = ConfigManager.getLocalProperty(String.format("%s_%s", "lifecycle.tampermonkey.config", token));
            if (!StringUtils.isEmpty(tokenScripts)) {
                userScriptsConfigVO.setEnable(true);
                userScriptsConfigVO.setScripts(tokenScripts);
                return userScriptsConfigVO;
            }

            //3.判断本地用户配置有无
            String userScripts = ConfigManager.getLocalProperty(String.format("%s_%s", "lifecycle.tampermonkey.config", userId));
            if (!StringUtils.isEmpty(userScripts)) {
                userScriptsConfigVO.setEnable(true);
                userScriptsConfigVO.setScripts(userScripts);
                return userScriptsConfigVO;
            }

            //4.判断项目配置有无
            String schemaScripts = ConfigManager.getLocalProperty("lifecycle.tampermonkey.config");
            if (!StringUtils.isEmpty(schemaScripts)) {
                userScriptsConfigVO.setEnable(true);
                userScriptsConfigVO.setScripts(schemaScripts);
                return userScriptsConfigVO;
            }
        }
        userScriptsConfigVO.setEnable(false);
        return userScriptsConfigVO;
    }

    /**
     * Builds the tree depth-first. Each node's children come from a fresh scan of the whole flat
     * list by parent id. Leaves keep their children unset rather than getting an empty list,
     * because setChildren is called only for a non-empty result.
     */
    private List<UserMenuVO> getMenuTree(List<UserMenuVO> userMenuVOList, long parentId){
        List<UserMenuVO> result = getMenuListByParentId(userMenuVOList, parentId);
        for (UserMenuVO userMenuVO : result) {
            List<UserMenuVO> list = getMenuTree(userMenuVOList, userMenuVO.getId());
            if(list != null && list.size() > 0){
                userMenuVO.setChildren(list);
            }
        }
        return result;
    }

    /**
     * Collects the direct children of parentId, sorted by seq ascending. A null parentId means the
     * root, 0. Items with a null parent are rewritten to 0L in place, so they count as top-level
     * in this call and in every later call on the same list.
     */
    private List<UserMenuVO> getMenuListByParentId(List<UserMenuVO> userMenuVOList, Long parentId) {
        List<UserMenuVO> result = new ArrayList<>();
        // An empty or null list ends the recursion with an empty result.
        if(userMenuVOList == null || userMenuVOList.size() == 0){
            return result;
        }else{
            if(parentId == null){
                parentId = 0L;
            }
            for (UserMenuVO userMenuVO : userMenuVOList) {
                if(userMenuVO.getParentId() == null){
                    userMenuVO.setParentId(0L);
                }
                // The Long values are compared with equals rather than ==, so ids outside the
                // small boxed-Long cache still match by value.
                if(parentId.equals(userMenuVO.getParentId())){
                    result.add(userMenuVO);
                }
            }
        }
        // Collections.sort is stable, so menus with equal seq keep the order the mapper returned.
        // The comparator also sets a null seq to 0L on the item itself, which places it among the
        // items with seq 0.
        Collections.sort(result, new Comparator<UserMenuVO>() {
            @Override
            public int compare(UserMenuVO o1, UserMenuVO o2) {
                if(o1.getSeq() == null){
                    o1.setSeq(0L);
                }
                if(o2.getSeq() == null){
                    o2.setSeq(0L);
                }
                return o1.getSeq().compareTo(o2.getSeq());
            }
        });
        return result;
    }

    /**
     * Copies the display fields one to one. children is left empty here; getMenuTree fills it in
     * later.
     */
    private UserMenuVO convertAppMenuDTO(BMenu bMenu) {
        UserMenuVO userMenuVO = new UserMenuVO();
        userMenuVO.setId(bMenu.getId());
        userMenuVO.setParentId(bMenu.getParentId());
        userMenuVO.setName(bMenu.getName());
        userMenuVO.setCode(bMenu.getCode());
        userMenuVO.setUrl(bMenu.getUrl());
        userMenuVO.setIcon(bMenu.getIcon());
        userMenuVO.setTarget(bMenu.getTarget());
        userMenuVO.setRenderType(bMenu.getRenderType());
        userMenuVO.setFloatType(bMenu.getFloatType());
        userMenuVO.setSeq(bMenu.getSeq());
        userMenuVO.setSchema(bMenu.getSchema());
        userMenuVO.setImageUrl(bMenu.getImageUrl());
        userMenuVO.setStyle(bMenu.getStyle());
        userMenuVO.setTextStyle(bMenu.getTextStyle());
        return userMenuVO;
    }

    /**
     * Assembles the login page settings from properties with literal defaults. Password login is
     * always the first login entry, and WeChat QR login is appended only when its flag is true.
     * Phone and mail password-reset entries are on unless disabled. Any numeric property that is
     * not an integer makes Integer.valueOf or Long.parseLong throw NumberFormatException, which
     * aborts the whole call.
     */
    @Override
    public UserLoginConfigVO getLoginConfig(String language) {
        String copyright = ConfigManager.getProperty("lifecycle.user.login.copyright");

        UserLoginConfigVO userLoginConfigVO = new UserLoginConfigVO();
        userLoginConfigVO.setCopyright(copyright);

        List<UserLoginDisplayVO> loginDisplayVOList = new ArrayList<>();
        userLoginConfigVO.setLoginList(loginDisplayVOList);

        List<ForgetPasswordDisplayVO> forgetPasswordDisplayVOList = new ArrayList<>();
        userLoginConfigVO.setPasswordList(forgetPasswordDisplayVOList);

        UserLoginDisplayVO passwordDisplayVO = new UserLoginDisplayVO();
        passwordDisplayVO.setType(LoginEnum.PASSWORD.getValue());
        passwordDisplayVO.setCaptcha(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.password.captcha.enable", "true")));
        // Reads the same property getImageCaptcha uses for the text length, so the input size
        // shown matches the generated image.
        passwordDisplayVO.setCaptchaLength(Integer.valueOf(ConfigManager.getProperty("lifecycle.user.captcha.image.length", "4")));
        passwordDisplayVO.setPasswordMaxLength(Integer.valueOf(ConfigManager.getProperty("lifecycle.user.password.max.length", "24")));
        passwordDisplayVO.setPasswordMinLength(Integer.valueOf(ConfigManager.getProperty("lifecycle.user.password.min.length", "6")));
        loginDisplayVOList.add(passwordDisplayVO);

        boolean wechatLoginFlag = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.wechat.enable", "false"));
        if (wechatLoginFlag) {
            UserLoginDisplayVO wechatDisplay = new UserLoginDisplayVO();
            wechatDisplay.setType(LoginEnum.WECHAT_QRCODE.getValue());
            loginDisplayVOList.add(wechatDisplay);
        }

        boolean phoneModifyPasswordFlag = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.phone.modify.password.enable", "true"));
        if (phoneModifyPasswordFlag) {
            ForgetPasswordDisplayVO phoneCaptchaPasswordDisplayVO = new ForgetPasswordDisplayVO();
            phoneCaptchaPasswordDisplayVO.setType(PasswordModifyEnum.PHONE_CAPTCHA.getType());
            // Length and timeout read the same properties getPhoneCaptcha uses to generate the
            // code and set its Redis expiry.
            phoneCaptchaPasswordDisplayVO.setLength(Integer.valueOf(ConfigManager.getProperty("lifecycle.user.captcha.phone.length", "6")));
            phoneCaptchaPasswordDisplayVO.setTimeout(Integer.valueOf(ConfigManager.getProperty("lifecycle.user.captcha.phone.timeout", "60")));
            String phoneModifyPasswordTips = ConfigManager.getProperty("lifecycle.user.phone.modify.password.tips");
            if (!StringUtils.isEmpty(phoneModifyPasswordTips)) {
                // The tips property is passed through UCenterServerUtil.translate with the request
                // language, not shown as is.
                phoneCaptchaPasswordDisplayVO.setTips(UCenterServerUtil.translate(language, phoneModifyPasswordTips));
            }
            forgetPasswordDisplayVOList.add(phoneCaptchaPasswordDisplayVO);
        }

        boolean mailModifyPasswordFlag = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.mail.modify.password.enable", "true"));
        if (mailModifyPasswordFlag) {
            ForgetPasswordDisplayVO mailCaptchaPasswordDisplayVO = new ForgetPasswordDisplayVO();
            mailCaptchaPasswordDisplayVO.setType(PasswordModifyEnum.MAIL_CAPTCHA.getType());
            // Length and timeout read the same properties getMailCaptcha uses to generate the code
            // and set its Redis expiry.
            mailCaptchaPasswordDisplayVO.setLength(Integer.valueOf(ConfigManager.getProperty("lifecycle.user.captcha.mail.length", "6")));
            mailCaptchaPasswordDisplayVO.setTimeout(Integer.valueOf(ConfigManager.getProperty("lifecycle.user.captcha.mail.timeout", "60")));
            String mailModifyPasswordTips = ConfigManager.getProperty("lifecycle.user.mail.modify.password.tips");
            if (!StringUtils.isEmpty(mailModifyPasswordTips)) {
                mailCaptchaPasswordDisplayVO.setTips(UCenterServerUtil.translate(language, mailModifyPasswordTips));
            }
            forgetPasswordDisplayVOList.add(mailCaptchaPasswordDisplayVO);
        }

        userLoginConfigVO.setBackgroundImageUrl(ConfigManager.getProperty("lifecycle.user.login.background.image.url"));
        userLoginConfigVO.setLeftBigImageUrl(ConfigManager.getProperty("lifecycle.user.login.left.big.image.url"));
        userLoginConfigVO.setLogoImageUrl(ConfigManager.getProperty("lifecycle.user.login.logo.image.url"));
        userLoginConfigVO.setTitleImageUrl(ConfigManager.getProperty("lifecycle.user.login.title.image.url"));
        userLoginConfigVO.setUserLogoImageUrl(ConfigManager.getProperty("lifecycle.user.login.user.logo.image.url"));
        userLoginConfigVO.setSwitchLanguage(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.switch.language.enable", "true")));
        userLoginConfigVO.setSwitchTheme(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.switch.theme.enable", "true")));
        userLoginConfigVO.setShareLink(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.share.link.enable", "true")));
        userLoginConfigVO.setDisplaySchema(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.display.schema.enable", "true")));
        userLoginConfigVO.setMenuType(ConfigManager.getProperty("lifecycle.user.login.menu.type", "horizontal"));

        userLoginConfigVO.setCustomUserOption(BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.menu.option.custom.enable", "false")));
        userLoginConfigVO.setLoginUrl(ConfigManager.getProperty("lifecycle.user.login.master.url"));
        userLoginConfigVO.setLoginUiType(ConfigManager.getProperty("lifecycle.user.login.ui.type"));
        // An empty language falls back to the system default locale; otherwise a string such as
        // "en_US" is parsed into a Locale for the title lookup.
        Locale locale = StringUtils.isEmpty(language) ? TableManager.getDefaultSysLocale() : StringUtils.parseLocaleString(language);

        String title = ConfigManager.getProperty("lifecycle.user.login.html.head.title");
        if (!StringUtils.isEmpty(title)) {
            // The configured title is used as a message key resolved for that locale.
            userLoginConfigVO.setTitle(MessagesHolder.getInstance().getMessage(locale, title));
        }

        boolean enableNotation = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.notation.enable", "false"));
        userLoginConfigVO.setEnableNotation(enableNotation);
        if (enableNotation) {
            // Heartbeat timeouts are parsed only when notation is enabled, with defaults of 20
            // inbound and 10 outbound.
            userLoginConfigVO.setNotationInboundTime(Long.parseLong(ConfigManager.getProperty("lifecycle.websocket.heartbeat.inbound.timeout", "20")));
            userLoginConfigVO.setNotationOutboundTime(Long.parseLong(ConfigManager.getProperty("lifecycle.websocket.heartbeat.outbound.timeout", "10")));
            userLoginConfigVO.setNotationRegisterAddress("/user/messaging");
        }

        String passwordValidatorErrorMsg = generatePasswordValidatorErrorMsg(language);
        userLoginConfigVO.setPasswordValidatorStr(passwordValidatorErrorMsg);

        userLoginConfigVO.setLoginButtonStyle(ConfigManager.getProperty("lifecycle.user.login.button.style"));
        userLoginConfigVO.setLoginBackgroundImageUrl(ConfigManager.getProperty("lifecycle.user.login.input.background_image_url"));

        String propsName = ConfigManager.getProperty("lifecycle.user.login.props.name");
        if (!StringUtils.isEmpty(propsName)) {
            // The extractor returns the value column of the first row, or null when no row matches
            // propsName.
            String value = jdbcTemplate.query("select value from ad_sql where name = ?", rs -> {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }, propsName);
            if (!StringUtils.isEmpty(value)) {
                // Only a JSON object becomes props. Arrays, scalars or non-JSON text leave props
                // unset for environmentPropsCheck to replace.
                boolean result = JsonUtil.isObject(value);
                if (result) {
                    userLoginConfigVO.setProps(JsonUtil.readValue(value, Map.class));
                }
            }
        }

        // Runs last, so database props are already present and only missing environment keys are
        // filled in.
        environmentPropsCheck(userLoginConfigVO);
        return userLoginConfigVO;
    }

    /**
     * Ensures props is never null afterwards. Outside production it adds env_title and env_style
     * only when the existing value is null or empty, so values from ad_sql take precedence. In
     * production the props are kept as they are, or become an empty map.
     */
    private void environmentPropsCheck(UserLoginConfigVO userLoginConfigVO) {
        Map<String, Object> props = Objects.isNull(userLoginConfigVO.getProps()) ? new HashMap<>() : userLoginConfigVO.getProps();

        if (!ConfigValues.PRODUCTION_ENV && Validator.isEmpty(props.get("env_title"))) {
            props.put("env_title", "Lifecycle Development");
        }

        if (!ConfigValues.PRODUCTION_ENV && Validator.isEmpty(props.get("env_style"))) {
            props.put("env_style", "bg-green-6 text-white");
        }

        userLoginConfigVO.setProps(props);
    }

    /**
     * 生成密码校验错误提示信息
     *
     * @param language 语言
     */
    private String generatePasswordValidatorErrorMsg(String language) {
        // Builds an HTML message. First come three translated lines, each ending in "<br>": a
        // heading, the minimum length and the maximum length. Further text depends on the
        // validator type: CUSTOM appends the configured message, LENGTH stops after the three
        // lines, NUMBER_LETTER adds two lines and NUMBER_LETTER_SENSITIVE adds one. An
        // unrecognised type, or CUSTOM without a message, returns only the translation of
        // "000044".
        StringBuilder stringBuilder = new StringBuilder();

        // 最小长度
        Integer minLength = Integer.valueOf(ConfigManager.getProperty("lifecycle.user.password.min.length", "6"));
        // The property default covers only a missing value; a configured "0" or "-3" is also
        // replaced by 6, and the maximum below by 24 the same way.
        if (minLength <= 0) {
            minLength = Integer.valueOf("6");
        }

        // 最大长度
        Integer maxLength = Integer.valueOf(ConfigManager.getProperty("lifecycle.user.password.max.length", "24"));
        if (maxLength <= 0) {
            maxLength = Integer.valueOf("24");
        }

        stringBuilder.append(UCenterServerUtil.translate(language, "000030")).append("<br>");
        stringBuilder.append(UCenterServerUtil.translate(language, "000028", new Object[]{minLength})).append("<br>");
        stringBuilder.append(UCenterServerUtil.translate(language, "000029", new Object[]{maxLength})).append("<br>");

        String passwordValidatorType = ConfigManager.getProperty("lifecycle.user.password.validator.type", "length");
        PasswordValidatorEnum passwordValidatorEnum = PasswordValidatorEnum.parse(passwordValidatorType);

        // The enum constants are compared with ==, so a type that parse does not map to one of
        // these four constants falls to the final else branch.
        if (PasswordValidatorEnum.CUSTOM == passwordValidatorEnum) {
            String passwordValidatorError = ConfigManager.getProperty("lifecycle.user.password.validator.error.msg");
            if (StringUtils.isEmpty(passwordValidatorError)) {
                return UCenterServerUtil.translate(language, "000044");
            }
            // The custom message is appended as configured, without translation and without a
            // trailing "<br>".
            stringBuilder.append(passwordValidatorError);
        } else if (PasswordValidatorEnum.LENGTH == passwordValidatorEnum) {
            return stringBuilder.toString();
        } else if (PasswordValidatorEnum.NUMBER_LETTER == passwordValidatorEnum) {
            stringBuilder.append(UCenterServerUtil.translate(language, "000031")).append("<br>");
            stringBuilder.append(UCenterServerUtil.translate(language, "000032"));
        } else if (PasswordValidatorEnum.NUMBER_LETTER_SENSITIVE == passwordValidatorEnum) {
            stringBuilder.append(UCenterServerUtil.translate(language, "000033"));
        } else {
            return UCenterServerUtil.translate(language, "000044");
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the Base64 public key from Redis when both halves are stored. Otherwise it takes a
     * Redisson lock, checks again and generates an RSA pair if needed. The private key is written
     * before the public one, so once the public key is visible the private key is already stored;
     * that is why the check inside the lock looks only at the public key. No expiry is set on
     * either key here.
     */
    @Override
    public String getPubKey() {
        String publicKey = redisTemplate.opsForValue().get("lifecycle:user:key:public");
        String privateKey = redisTemplate.opsForValue().get("lifecycle:user:key:private");
        if (!StringUtils.isEmpty(publicKey) && !StringUtils.isEmpty(privateKey)) {
            return publicKey;
        }

        Lock lock = redissonClient.getLock("lifecycle:lock:keypair");
        boolean result = false;
        try {
            // Waits up to 10 seconds for the lock and gets false on timeout, which leads to the
            // "888888" error below.
            result = lock.tryLock(10, TimeUnit.SECONDS);
            if (result) {
                publicKey = redisTemplate.opsForValue().get("lifecycle:user:key:public");
                if (!StringUtils.isEmpty(publicKey)) {
                    return publicKey;
                }
                // getEncoded yields the standard PKCS#8 private and X.509 public encodings, which
                // are Base64-encoded as text for Redis.
                KeyPair keyPair = SecureUtil.generateKeyPair("RSA");
                redisTemplate.opsForValue().set("lifecycle:user:key:private", Base64.encode(keyPair.getPrivate().getEncoded()));
                redisTemplate.opsForValue().set("lifecycle:user:key:public", Base64.encode(keyPair.getPublic().getEncoded()));
                return Base64.encode(keyPair.getPublic().getEncoded());
            }
            UCenterException.throwException("888888", UCenterServerUtil.translate("888888"));
        } catch (InterruptedException e) {
            // An interrupt while waiting for the lock is reported with code "999999" and the
            // exception's message.
            UCenterException.throwException("999999", e.getMessage(), e);
            return null;
        } finally {
            // Unlocks only when tryLock succeeded, so a request that timed out never releases a
            // lock held by another holder.
            if (result) {
                lock.unlock();
            }
        }
        return null;
    }

    /**
     * Creates captcha text of the configured length (default 4) from characters not listed in the
     * exclude property. CaptchaFactory renders it in the configured style (default "circle"), and
     * it is returned as a PNG data URI. The signature JSON is stored under
     * lifecycle:user:captcha:image:<sign> for the image timeout (default 60 seconds). The sign is
     * the current millisecond count followed by 10 random characters.
     */
    @Override
    public UserImageCaptchaVO getImageCaptcha() {
        String captchaType = ConfigManager.getProperty("lifecycle.user.captcha.image.type", "circle");
        Integer captchaLength = Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.image.length", "4"));
        String excludeCaptchaCharacters = ConfigManager.getProperty("lifecycle.user.captcha.image.exclude", "");
        String captcha = RandomUtil.randomStringWithoutStr(captchaLength, excludeCaptchaCharacters);
        Image image = CaptchaFactory.createImage(captcha, captchaType);
        String base64 = ImgUtil.toBase64DataUri(image, "png");

        // Null is passed as the second argument because an image captcha is not tied to a phone or
        // mail address.
        UserCaptchaSignature userCaptchaSignature = UCenterServerUtil.generateUserCaptchaSignature(captcha, null);
        String signature = System.currentTimeMillis() + RandomUtil.randomString(10);
        redisTemplate.opsForValue().set(String.format("lifecycle:user:captcha:image:%s", signature), JsonUtil.writeValueAsString(userCaptchaSignature));
        redisTemplate.expire(String.format("lifecycle:user:captcha:image:%s", signature), Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.image.timeout", "60")), TimeUnit.SECONDS);

        UserImageCaptchaVO userImageCaptchaVO = new UserImageCaptchaVO();
        userImageCaptchaVO.setUrl(base64);
        userImageCaptchaVO.setSign(signature);
        return userImageCaptchaVO;
    }

    /**
     * Rejects an empty phone, a value failing hutool's mobile-number check, and a phone with no
     * matching user, each with its own translated code. It then sends a numeric code by SMS. The
     * signature is stored only after smsSupport.send returns, keyed as
     * lifecycle:user:captcha:phone:<sign>.
     */
    @Override
    public UserPhoneCaptchaVO getPhoneCaptcha(String phone, String language) {
        if (StringUtils.isEmpty(phone)) {
            UCenterException.throwException("000022", UCenterServerUtil.translate(language, "000022"));
        }
        if (!Validator.isMobile(phone)) {
            UCenterException.throwException("000024", UCenterServerUtil.translate(language, "000024"));
        }

        List<Users> usersList = userService.selectListByPhone(phone);
        if (CollectionUtils.isEmpty(usersList)) {
            UCenterException.throwException("000040", UCenterServerUtil.translate(language, "000040"));
        }

        String captcha = randomDigits(Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.phone.length", "6")));
        // The same timeout string appears in the SMS text and sets the Redis expiry in seconds, so
        // the message matches the real lifetime.
        String timeout = ConfigManager.getProperty("lifecycle.user.captcha.phone.timeout", "60");

        // 1.生成签名对象
        UserCaptchaSignature userCaptchaSignature = UCenterServerUtil.generateUserCaptchaSignature(captcha, phone);
        // 2.发送手机验证码到指定手机
        SmsParams smsParams = new SmsParams();
        // The SMS template receives the code first and the timeout second.
        smsParams.setParams(new String[]{captcha, timeout});
        smsParams.setPhone(phone);
        smsParams.setTemplateId(ConfigManager.getProperty("lifecycle.user.captcha.phone.template-id"));
        smsSupport.send(smsParams);
        // 3.签名对象写入redis进行存储(并设置失效时间)
        String signature = System.currentTimeMillis() + RandomUtil.randomString(10);
        redisTemplate.opsForValue().set(String.format("lifecycle:user:captcha:phone:%s", signature), JsonUtil.writeValueAsString(userCaptchaSignature));
        redisTemplate.expire(String.format("lifecycle:user:captcha:phone:%s", signature), Integer.parseInt(timeout), TimeUnit.SECONDS);
        // 4.包装结果参数响应
        UserPhoneCaptchaVO userPhoneCaptchaVO = new UserPhoneCaptchaVO();
        userPhoneCaptchaVO.setSign(signature);
        return userPhoneCaptchaVO;
    }

    /**
     * Validates the address format and requires at least one user whose mail matches, ignoring
     * case. It then mails a numeric code and stores the signature under
     * lifecycle:user:captcha:mail:<sign>. The mail timeout property (default 60) is read
     * separately from the length and sets the expiry in seconds.
     */
    @Override
    public UserMailCaptchaVO getMailCaptcha(String mail, String language) {
        if (StringUtils.isEmpty(mail)) {
            UCenterException.throwException("000023", UCenterServerUtil.translate(language, "000023"));
        }
        if (!Validator.isEmail(mail)) {
            UCenterException.throwException("000025", UCenterServerUtil.translate(language, "000025"));
        }

        List<Users> usersList = userService.selectListByMailIgnoreCase(mail);
        if (CollectionUtils.isEmpty(usersList)) {
            UCenterException.throwException("000039", UCenterServerUtil.translate(language, "000039"));
        }

        // 1.生成验证码
        String captcha = randomDigits(Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.mail.length", "6")));
        // 2.生成签名对象
        UserCaptchaSignature userCaptchaSignature = UCenterServerUtil.generateUserCaptchaSignature(captcha, mail);
        // 3.1.生成邮箱文件后缀(用户语言)
        String suffix = this.generateFileSuffix(usersList.get(0));
        // 3.发送邮件验证码到指定邮箱
        String content = this.generateEmailCaptchaContent(captcha, suffix);
        MailParams mailParams = new MailParams();
        // The subject property is a message key translated into the locale derived from that
        // user's language.
        mailParams.setSubject(MessagesHolder.getInstance().translateMessage(ConfigManager.getProperty("lifecycle.user.captcha.mail.subject"), UCenterServerUtil.getUserLocale(generateFileSuffix(usersList.get(0)))));
        mailParams.setContent(content);
        MailReceiver mailReceiver = new MailReceiver();
        mailReceiver.setMail(mail);
        // The address doubles as the receiver's display name.
        mailReceiver.setName(mail);
        mailParams.setReceiverList(Arrays.asList(mailReceiver));
        mailSupport.send(mailParams);
        // 4.签名对象写入redis进行存储(并设置失效时间)
        String signature = System.currentTimeMillis() + RandomUtil.randomString(10);
        redisTemplate.opsForValue().set(String.format("lifecycle:user:captcha:mail:%s", signature), JsonUtil.writeValueAsString(userCaptchaSignature));
        redisTemplate.expire(String.format("lifecycle:user:captcha:mail:%s", signature), Integer.parseInt(ConfigManager.getProperty("lifecycle.user.captcha.mail.timeout", "60")), TimeUnit.SECONDS);
        // 5.包装结果参数响应
        UserMailCaptchaVO userMailCaptchaVO = new UserMailCaptchaVO();
        userMailCaptchaVO.setSign(signature);
        return userMailCaptchaVO;
    }

    // 生成指定长度的数字验证码(安全随机数)
    private static String randomDigits(int length) {
        // Each digit is drawn independently from 0 to 9, and the result is a String, so leading
        // zeros survive: length 6 can give "048193". A length of 0 or less gives an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            stringBuilder.append(SECURE_RANDOM.nextInt(10));
        }
        return stringBuilder.toString();
    }

    /**
     * Maps the user's language row to its locale key. A missing row gives Locale.CHINA as a
     * string, "zh_CN". The result serves both as the mail template file suffix and as input to the
     * subject locale.
     */
    private String generateFileSuffix(Users users) {
        Long bLanguageId = users.getbLanguageId();
        BLanguage bLanguage = bLanguageMapper.selectByPrimaryKey(bLanguageId);
        if (Objects.isNull(bLanguage)) return Locale.CHINA.toString();
        return bLanguage.getLocaleKey();
    }

    @Override
    public UserQrCodeVO getWechatQrCode() {
        boolean wechatLoginFlag = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.wechat.enable", "false"));
        if (!wechatLoginFlag) {
            UCenterException.throwException("000054", UCenterServerUtil.translate("000054"));
        }

        String scene = RandomUtil.randomString(24);

        WechatSceneObject wechatSceneObject = new WechatSceneObject();
        // Records that the code has not been scanned yet.
        wechatSceneObject.setScan(false);

        Image  image = ImgUtil.toImage(wechatService.getQrCode(scene));
        String url = ImgUtil.toBase64DataUri(image, "jpeg");
        redisTemplate.opsForValue().set(String.format("lifecycle:user:wechat:scene:%s", scene), JsonUtil.writeValueAsString(wechatSceneObject));
        redisTemplate.expire(String.format("lifecycle:user:wechat:scene:%s", scene), Integer.parseInt(ConfigManager.getProperty("lifecycle.user.wechat.qrcode.timeout", "300")), TimeUnit.SECONDS);

        UserQrCodeVO userQrCodeVO = new UserQrCodeVO();
        userQrCodeVO.setSign(scene);
        userQrCodeVO.setUrl(url);
        return userQrCodeVO;
    }

    /**
     * Chooses the mail body template. With no location configured it uses the named "captcha"
     * template. Otherwise the locale suffix is appended to the location: "tpl/captcha_" plus
     * "en_US" gives "tpl/captcha_en_US". That path is tried in MinIO, then as a local file, then
     * the named template is used. Loaded text is rendered as a template string with the single
     * variable captcha.
     */
    private String generateEmailCaptchaContent(String captcha, String suffix) {
        Context context = new Context();
        context.setVariable("captcha", captcha);

        String location = WebUtils.getProperty("lifecycle.user.captcha.mail.content.location");
        if (StringUtils.isEmpty(location)) {
            return templateEngine.process("captcha", context);
        }

        location += suffix;

        String content = null;
        // try-with-resources closes the MinIO stream. Any failure, including reading a missing
        // object, is only logged so the file and default fallbacks can still run.
        try (InputStream inputStream = minioSimpleTemplate.getItem(location)) {
            content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("mail template from minio error: " + e.getMessage(), e);
        }

        // A local file at the same path is tried only when MinIO produced no content.
        if (StringUtils.isEmpty(content) && FileUtil.isFile(location)) {
            content = FileUtil.readString(location, StandardCharsets.UTF_8);
        }

        if (StringUtils.isEmpty(content)) {
            return templateEngine.process("captcha", context);
        }

        return stringTemplateEngine.process(content, context);
    }
}
