/*
 * Hashes and checks passwords with the method named by lifecycle.user.password.encrypt.method. The
 * setting selects bcrypt when it is bcrypt, empty or unset, hex MD5 via MD5Sum when it is md5, and
 * UCenter error code 777777 for anything else. Both methods read the setting on every call, so
 * changing it changes how both new and stored hashes are handled.
 */
package com.cyrelix.nea.core.security.pwd;

import cn.hutool.crypto.digest.BCrypt;
import cn.lannolin.ucenter.exception.UCenterException;

import com.cyrelix.nea.util.MD5Sum;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdEncryptor {
    private static final Logger log = LoggerFactory.getLogger(PwdEncryptor.class);
    
    /**
     * 比较用户的登录密码（明文）是否正确
     * @param token 登录密码（明文）
     * @param passwordHash 密码hash
     * @return
     */
    public static boolean checkPasswordToken(String token, String passwordHash) {
        boolean success = false;
        
        String encryptMethod = ConfigManager.getProperty("lifecycle.user.password.encrypt.method", "bcrypt");
        if (Validator.isNull(encryptMethod) || "bcrypt".equalsIgnoreCase(encryptMethod)) {
            // The token is checked as given, so a hash made by encrypt only matches when the
            // caller passes the same random prefix followed by the plain password.
            success =  BCrypt.checkpw(token, passwordHash);
        } else if ("md5".equalsIgnoreCase(encryptMethod)) {
            try {
                String passwordHashToken =  MD5Sum.toCheckSumStr(token);
                // MD5 output is deterministic, so a plain string comparison with the stored hash
                // is enough.
                success = passwordHashToken.equals(passwordHash);
            } catch (Exception ex) {
                log.error("Fail to encrypt token", ex);
                throw new IllegalArgumentException("Fail to encrypt token, contact admin user");
            }
        } else {
            UCenterException.throwException("777777", UCenterServerUtil.translate("777777") + ":" + encryptMethod); // 报错提示密码加密方法配置错误。
        }
        
        return success;
    }

    /**
     * 加密密码
     * @param plainPassword
     * @param randonStr
     * @return
     */
    public static String encrypt(String plainPassword, String randonStr) { // 返回是hashed password
        String passwordHash = null;
        String encryptMethod = ConfigManager.getProperty("lifecycle.user.password.encrypt.method", "bcrypt"); // 获取密码加密方法配置，默认是bcrypt。
        if (Validator.isNull(encryptMethod) || "bcrypt".equalsIgnoreCase(encryptMethod)) {  // 如果为空了或者bcrypt，默认用bcrypt。
            // gensalt makes a new random salt on each call and embeds it in the hash, so hashing
            // the same input twice gives different strings, and checks must go through
            // BCrypt.checkpw.
            passwordHash = BCrypt.hashpw(randonStr + plainPassword, BCrypt.gensalt()); // randonStr加密码做bcrypt hash。
        } else if ("md5".equalsIgnoreCase(encryptMethod)) {
            String token = null;
            // With no random prefix, the plain password alone is hashed.
            if(randonStr == null) {
                token = plainPassword;
            } else {
                token = randonStr + plainPassword;
            }
            
            try{
              passwordHash =  MD5Sum.toCheckSumStr(token);
            }catch (Exception ex) {
                log.error("Fail to encrypt password", ex);
                throw new IllegalArgumentException("Fail to encrypt password, contact admin user");
            }
        } else {
            UCenterException.throwException("777777", UCenterServerUtil.translate("777777") + ":" + encryptMethod); // 报错提示密码加密方法配置错误。
        }
        
        return passwordHash;
    }
    
}
