/*
 * Static Redis helpers in three groups. Four methods look up Lua source by name through
 * AdSqlUtils.getValue, wrap it in a DefaultRedisScript and run it on the StringRedisTemplate bean
 * fetched from Resources, returning the script's string reply. One method deletes a key only while
 * it still holds an expected value, using an inline script. Three methods walk keys or hash fields
 * incrementally with SCAN or HSCAN and collect them into a set. Script text and script objects are
 * rebuilt on every call, so nothing is kept between calls.
 */
package com.cyrelix.ucenter.util;

import com.cyrelix.config.Resources;
import com.cyrelix.nea.core.util.AdSqlUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

public abstract class RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    /**
     * GET, compare and DEL run as one script, so no other client can change the key in between; a
     * match returns DEL's count of 1, and a mismatch or missing key returns 0.
     */
    private static final String DEL_VALUE_LUA_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    /**
     * Lookup names passed to AdSqlUtils.getValue to get the Lua source each method below runs.
     */
    private static final String USER_KETP_TOKEN_SCRIPT_NAME = "leap.ucenter.kept_tokens.lua";
    private static final String USER_TOKEN_SCRIPT_NAME = "leap.ucenter.user_token.lua";
    private static final String ONLINE_USERS_SCRIPT_NAME = "leap.ucenter.online_users.lua";

    public static String getOnlineUsers() {

        StringRedisTemplate redisTemplate = Resources.getBean(StringRedisTemplate.class);
        String script = AdSqlUtils.getValue(ONLINE_USERS_SCRIPT_NAME);

        DefaultRedisScript<String> redisScript = new DefaultRedisScript(script, String.class);
        // A null key list runs the script with no KEYS, so it takes no input from the caller.
        String result = redisTemplate.execute(redisScript, null);
        return result;
    }

    public static String getTokens(long userId) {

        StringRedisTemplate redisTemplate = Resources.getBean(StringRedisTemplate.class);
        String script = AdSqlUtils.getValue(USER_TOKEN_SCRIPT_NAME);

        DefaultRedisScript<String> redisScript = new DefaultRedisScript(script, String.class);
        // The user id becomes KEYS[1] as text, so user 42 is passed as "42".
        String result = redisTemplate.execute(redisScript, Collections.singletonList(String.valueOf(userId)));
        return result;
    }

    public static String getKeptTokens() {

        StringRedisTemplate redisTemplate = Resources.getBean(StringRedisTemplate.class);
        String script = AdSqlUtils.getValue(USER_KETP_TOKEN_SCRIPT_NAME);

        DefaultRedisScript<String> redisScript = new DefaultRedisScript(script, String.class);
        // The fixed string 86400 is passed as the only key, so the script receives it as KEYS[1].
        String result = (String) redisTemplate.execute(redisScript, Collections.singletonList(String.valueOf("86400")));
        return result;
    }

    public static String logoutTokens(long userId) {

        StringRedisTemplate redisTemplate = Resources.getBean(StringRedisTemplate.class);
        String script = AdSqlUtils.getValue(USER_TOKEN_SCRIPT_NAME);

        DefaultRedisScript<String> redisScript = new DefaultRedisScript(script, String.class);
        // Reuses the user-token script with "delete" as ARGV[1]; getTokens runs the same script
        // with no arguments.
        String result = redisTemplate.execute(redisScript, Collections.singletonList(String.valueOf(userId)), "delete");
        log.info("logoutTokens: userId={}, result:{}", userId, result);
        return result;
    }

    /**
     * 检查值是否相同, 如果相同并删除
     *
     * @param redisTemplate
     * @param key
     * @param expectValue
     * @return
     */
    public static boolean deleteWithExpectValue(RedisTemplate redisTemplate, String key, String expectValue) {
        DefaultRedisScript<Long> redisScript = new DefaultRedisScript(DEL_VALUE_LUA_SCRIPT, Long.class);
        Long result = (Long) redisTemplate.execute(redisScript, Collections.singletonList(key), expectValue);
        // True only for a non-zero reply, meaning the key held expectValue and was deleted.
        return !result.equals(0L);
    }


    /**
     * SCAN walks the keyspace in steps instead of one blocking KEYS call; count is only a per-step
     * size hint, and the set absorbs keys SCAN may return more than once.
     */
    public static Set<String> scanKeys(RedisTemplate redisTemplate, int count, String pattern) {
        return (Set<String>) redisTemplate.execute((RedisCallback<Set<String>>) (redisConnection) -> {

            Set<String> set = new HashSet<>();
            ScanOptions scanOptions = ScanOptions.scanOptions().count(count).match(pattern).build();

            try (Cursor<byte[]> cursor = redisConnection.scan(scanOptions)) {

                while (cursor.hasNext()) {

                    // Keys arrive as raw bytes from the connection and are decoded as UTF-8 here.
                    set.add(new String(cursor.next(), "UTF-8"));
                }

            } catch (IOException e) {
                // Failures while closing the cursor are only logged, and the keys gathered so far
                // are still returned.
                log.error(e.getMessage(), e);
            }
            return set;

        });
    }

    /**
     * Same walk as the overload above with a fixed step hint of 100.
     */
    public static Set<String> scanKeys(RedisTemplate redisTemplate, String pattern) {

        return (Set<String>) redisTemplate.execute((RedisCallback<Set<String>>) (connection) -> {

            Set<String> result = new HashSet<>();
            ScanOptions scanOptions = ScanOptions.scanOptions()
                    .count(100L)
                    .match(pattern)
                    .build();

            try (Cursor<byte[]> cursor = connection.scan(scanOptions)) {

                while (cursor.hasNext()) {

                    result.add(new String(cursor.next(), "UTF-8"));
                }

            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
            return result;

        });
    }

    /**
     * Scans the fields of the single hash stored at key; going through opsForHash means field
     * names come back through the template's hash-key serializer rather than as raw bytes.
     */
    public static Set<String> hScanKeys(final RedisTemplate redisTemplate, String key, int count, String pattern) {

        final Set<String> result = new HashSet<>();
        ScanOptions scanOptions = ScanOptions.scanOptions().count(count).match(pattern).build();

        try (Cursor<Map.Entry<String, Object>> cursorEntry = redisTemplate.opsForHash().scan(key, scanOptions)) {
            while (cursorEntry.hasNext()) {
                result.add(cursorEntry.next().getKey());
            }
        } catch (RuntimeException e) {
            // Runtime errors during the scan are logged, and the fields collected up to that point
            // are returned.
            log.error(e.getMessage(), e);
        }

        return result;

    }

}
