package com.cyrelix.task.util;

import com.cyrelix.nea.util.EncryptUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Decrypts the access token sent by the task server with each task request.
 * The token is encrypted with {@link EncryptUtils#encrypt(String, String)} using the shared key
 * set as task.server.aesKey.
 */
public class AESUtil {

    private static final Logger log = LoggerFactory.getLogger(AESUtil.class);

    private AESUtil() {
    }

    /**
     * @return the plain token, or null when it can not be decrypted (or no key is set)
     */
    public static String decryptToken(String token) {
        // The key is read on every call, so a changed property takes effect at once. Before the
        // context is ready, getBean throws.
        String key = SpringUtil.getBean(Environment.class).getProperty("task.server.aesKey");
        if (key == null || key.isEmpty()) {
            log.warn("task.server.aesKey not set, task token can not be decrypted");
            return null;
        }
        try {
            return EncryptUtils.decrypt(key, token);
        } catch (Exception e) {
            // Logged at debug without the token. Any decrypt failure gives null, as a missing key
            // does.
            log.debug("Fail to decrypt task token: {}", e.getMessage());
            return null;
        }
    }
}
