/*
 * Resets a forgotten password against a captcha held in Redis. handle checks that this way is
 * enabled, reads the entry for the sign, compares the captcha, picks the user from the target
 * stored with the captcha, decrypts and validates the new password, saves it, and then drops the
 * captcha and the cached user info. Subclasses supply only the config key, the cache key template,
 * the no-user error code and selectUsers for the target. Every check runs before modifyPassword,
 * so a rejected request writes nothing.
 */
package com.cyrelix.ucenter.handler.impl;

import cn.hutool.core.util.BooleanUtil;
import cn.lannolin.ucenter.constant.PasswordValidatorEnum;
import cn.lannolin.ucenter.domain.dto.UserPasswordDTO;
import cn.lannolin.ucenter.domain.pojo.UserCaptchaSignature;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.ucenter.factory.PasswordValidatorFactory;
import com.cyrelix.ucenter.handler.PasswordModifyHandler;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.model.Users;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * A forgotten password set anew with a captcha sent by getPhoneCaptcha / getMailCaptcha: the captcha
 * of the sign (used once) names the phone or mail, whose user gets the new password after it passes
 * the validator of lifecycle.user.password.validator.type.
 */
public abstract class AbstractCaptchaPasswordModifyHandler implements PasswordModifyHandler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCaptchaPasswordModifyHandler.class);

    @Autowired
    protected UserService userService;

    @Autowired
    protected RedisTemplate<String, String> redisTemplate;

    /** the config key that enables this way (default true) */
    private final String enableConfig;

    /** the cache key template of the captcha signs */
    private final String captchaCache;

    /** the code of the error when the phone or mail has no user */
    private final String noUserCode;

    /**
     * The three values are fixed per subclass. captchaCache must hold exactly one %s, which handle
     * fills with the sign.
     */
    protected AbstractCaptchaPasswordModifyHandler(String enableConfig, String captchaCache, String noUserCode) {
        this.enableConfig = enableConfig;
        this.captchaCache = captchaCache;
        this.noUserCode = noUserCode;
    }

    /**
     * @return the users of the phone or mail the captcha was sent to
     */
    protected abstract List<Users> selectUsers(String target);

    @Override
    public void handle(UserPasswordDTO userPasswordDTO) {
        String language = userPasswordDTO.getLanguage();
        // A missing config counts as "true", so this way stays on unless it is explicitly set
        // otherwise.
        if (!BooleanUtil.toBoolean(ConfigManager.getProperty(enableConfig, "true"))) {
            UCenterException.throwException("000012", UCenterServerUtil.translate(language, "000012"));
        }
        if (StringUtils.isEmpty(userPasswordDTO.getSign()) || StringUtils.isEmpty(userPasswordDTO.getCaptcha())) {
            UCenterException.throwException("000009", UCenterServerUtil.translate(language, "000009"));
        }
        // Example: with template lifecycle:user:captcha:mail:%s and sign ab12, the key is
        // lifecycle:user:captcha:mail:ab12.
        String captchaKey = String.format(captchaCache, userPasswordDTO.getSign());
        String value = redisTemplate.opsForValue().get(captchaKey);
        // A missing or expired entry raises the same error, 000010, as a wrong captcha.
        if (StringUtils.isEmpty(value)) {
            UCenterException.throwException("000010", UCenterServerUtil.translate(language, "000010"));
        }
        UserCaptchaSignature userCaptchaSignature = JsonUtil.readValue(value, UserCaptchaSignature.class);
        // The captcha is compared exactly, case included, with the captcha stored in the
        // signature.
        if (!userPasswordDTO.getCaptcha().equals(userCaptchaSignature.getCaptcha())) {
            UCenterException.throwException("000010", UCenterServerUtil.translate(language, "000010"));
        }

        // The user is chosen from the phone or mail stored with the captcha, not from what the
        // client sends. The client's name only narrows the choice when several users share that
        // target.
        Users users = selectUser(userCaptchaSignature.getName(), userPasswordDTO.getName(), language);

        // The password arrives RSA-encrypted and is decrypted first, so the validator checks the
        // plain text.
        String password = decryptPassword(userPasswordDTO.getPassword(), language);
        // The default type is "length". The parsed enum goes to the factory, which uses the length
        // validator for anything other than the three named types.
        String validatorType = ConfigManager.getProperty("lifecycle.user.password.validator.type", "length");
        PasswordValidatorFactory.getPasswordValidator(PasswordValidatorEnum.parse(validatorType)).validate(language, password);

        userService.modifyPassword(users.getId(), password);
        // The captcha is deleted only after the password is saved, so a failed save leaves the
        // entry in place.
        redisTemplate.delete(captchaKey);
        // the user info is read anew (need reset password: N)
        redisTemplate.delete(String.format("lifecycle:user:info:basic:%s", users.getId()));
        logger.info("password modified by " + getClass().getSimpleName() + ": user id: " + users.getId());
    }

    /**
     * Picks one user for the target. An empty list gives noUserCode. With a name, the first user
     * whose name matches ignoring case is taken, else 000036. Without a name, exactly one user
     * must exist, else 000034. Example: two accounts share a phone and no name is sent, giving
     * 000034; name "Bob" with an account "bob" returns that account.
     */
    private Users selectUser(String target, String name, String language) {
        List<Users> usersList = selectUsers(target);
        if (CollectionUtils.isEmpty(usersList)) {
            UCenterException.throwException(noUserCode, UCenterServerUtil.translate(language, noUserCode));
        }
        if (!StringUtils.isEmpty(name)) {
            Optional<Users> users = usersList.stream().filter(item -> name.equalsIgnoreCase(item.getName())).findFirst();
            if (!users.isPresent()) {
                UCenterException.throwException("000036", UCenterServerUtil.translate(language, "000036"));
            }
            return users.get();
        }
        if (usersList.size() > 1) {
            UCenterException.throwException("000034", UCenterServerUtil.translate(language, "000034"));
        }
        return usersList.get(0);
    }

    /**
     * Decrypts with the private key kept in Redis under lifecycle:user:key:private, so a key pair
     * must exist first. Any decrypt error is logged and reported as 000008, the same code as an
     * empty password.
     */
    private String decryptPassword(String password, String language) {
        if (StringUtils.isEmpty(password)) {
            UCenterException.throwException("000008", UCenterServerUtil.translate(language, "000008"));
        }
        String privateKey = redisTemplate.opsForValue().get("lifecycle:user:key:private");
        if (StringUtils.isEmpty(privateKey)) {
            UCenterException.throwException("999999", "no key pair: get the public key first");
        }
        try {
            return new String(UCenterServerUtil.decryptByRSA(privateKey, password), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("password not decrypted: " + e.getMessage());
            UCenterException.throwException("000008", UCenterServerUtil.translate(language, "000008"));
            // This return is reached only if throwException returns; it keeps the compiler
            // satisfied.
            return null;
        }
    }
}
