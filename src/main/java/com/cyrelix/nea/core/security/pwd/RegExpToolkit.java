/*
 * Validates passwords against a regular expression read from the property passwords.regexp. The
 * default expression needs eight or more characters, with a lower case letter, an upper case
 * letter and a digit. generate builds random ten-character candidates with SecureRandom and keeps
 * the first one that validate accepts.
 */
package com.cyrelix.nea.core.security.pwd;

import com.cyrelix.nea.core.control.web.WebUtils;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * 默认的密码工具：用正则表达式验证密码（portal#passwords.regexp），
 * 缺省要求至少8位，且包含大写字母、小写字母和数字
 */
public class RegExpToolkit extends BasicToolkit {
    private static final String DEFAULT_REGEXP = "^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).{8,}$";
    /**
     * The letter and digit sets leave out i, l, o, I, O, 0 and 1.
     */
    private static final String LOWER = "abcdefghjkmnpqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String NUMBER = "23456789";
    private static final int MAX_TRIES = 100;

    private final Pattern pattern;
    private final SecureRandom random = new SecureRandom();

    public RegExpToolkit() {
        pattern = Pattern.compile(WebUtils.getProperty("passwords.regexp", DEFAULT_REGEXP));
    }

    /**
     * 生成一个满足正则表达式的随机密码
     */
    @Override
    public String generate() {
        String all = LOWER + UPPER + NUMBER;
        String pwd = null;
        for (int i = 0; i < MAX_TRIES; i++) {
            StringBuilder sb = new StringBuilder();
            // One character from each set comes first, so the default expression's three
            // lookaheads always hold, and the rest is filled from all sets up to ten characters.
            sb.append(pick(LOWER)).append(pick(UPPER)).append(pick(NUMBER));
            while (sb.length() < 10) {
                sb.append(pick(all));
            }
            pwd = sb.toString();
            if (validate(pwd)) {
                break;
            }
        }
        // When no candidate matches within MAX_TRIES (100), the last candidate is returned as is.
        return pwd;
    }

    @Override
    public boolean validate(String password) {
        // A null password gives false instead of throwing, and matches() needs the whole string to
        // fit the pattern.
        return password != null && pattern.matcher(password).matches();
    }

    private char pick(String chars) {
        return chars.charAt(random.nextInt(chars.length()));
    }
}
