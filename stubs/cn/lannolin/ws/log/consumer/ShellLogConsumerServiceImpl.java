// Replaces the consumer service of the maker's ws-log library (cn.lannolin.ws.log); written from its
// callers, the web shell commands log (createClientSession, reloadHosts) and limiting
// (noticeLimitingOperation, reloadHosts), over the Redis of spring.redis.*.
package cn.lannolin.ws.log.consumer;

import cn.lannolin.ws.log.cache.ShellLogCacheServiceImpl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Client sessions of the shell log and the limiting settings of the nodes, kept in Redis.
 * <ul>
 * <li>A client session, key {@link #SESSION_KEY}&lt;wsToken&gt; (one hour): the tokens whose log
 * lines are followed and the hosts they are read from; the wsToken is what the client connects
 * with.</li>
 * <li>The limiting settings of a host, hash {@link #LIMITING_KEY}&lt;host&gt; (limitConcurrent,
 * maxConcurrent, timeoutMillis, includes, excludes, logging, slowCount, errorMsg, errorUrls), and its
 * counts of refused requests by uri, hash {@link #LIMITING_STAT_KEY}&lt;host&gt;.</li>
 * </ul>
 */
public class ShellLogConsumerServiceImpl implements ShellLogConsumerService {
    public static final String SESSION_KEY = "portal:ws-log:session:";
    public static final String LIMITING_KEY = "portal:limiting:";
    public static final String LIMITING_STAT_KEY = "portal:limiting:stat:";
    private static final long SESSION_TIMEOUT_SECONDS = 3600;
    /**
     * Settings holding a comma separated list, changed by -add and -rm
     */
    private static final List<String> LIST_FIELDS = Arrays.asList("includes", "excludes", "errorUrls");

    private final StringRedisTemplate redisTemplate;
    private final ShellLogCacheServiceImpl cacheService;
    private final boolean limitingEnabled;

    public ShellLogConsumerServiceImpl(StringRedisTemplate redisTemplate, ShellLogCacheServiceImpl cacheService,
            boolean limitingEnabled) {
        this.redisTemplate = redisTemplate;
        this.cacheService = cacheService;
        this.limitingEnabled = limitingEnabled;
    }

    /**
     * @param ssoTokens tokens (or session ids) whose log lines are followed, "*" for all
     * @param hosts the nodes to read
     * @return the wsToken of the new session
     */
    public String createClientSession(Set<String> ssoTokens, List<String> hosts, String serverId) {
        String wsToken = "WS-" + UUID.randomUUID().toString().replace("-", "");
        JSONObject session = new JSONObject();
        session.put("ssoTokens", new JSONArray(ssoTokens));
        session.put("hosts", new JSONArray(hosts));
        session.put("serverId", serverId);
        session.put("createTime", System.currentTimeMillis());
        redisTemplate.opsForValue().set(SESSION_KEY + wsToken, session.toString(), SESSION_TIMEOUT_SECONDS,
                TimeUnit.SECONDS);
        return wsToken;
    }

    @Override
    public void reloadHosts() {
        cacheService.clearHosts();
        cacheService.registerHost();
        redisTemplate.convertAndSend(ShellLogCacheServiceImpl.RELOAD_CHANNEL, "reload");
    }

    /**
     * Runs a limiting operation on the settings of a host.
     * 
     * @param operation -stat, -info, -reset, -set, -add or -rm
     * @param field e.g. -limitConcurrent, or -uri for -stat; null when not given
     * @param value "" when not given
     * @return the text to show
     */
    public String noticeLimitingOperation(String operation, String host, String field, String value) {
        if (!limitingEnabled) {
            return "Limiting: portal.limiting.enable=false, please check the yml properties.";
        }
        String key = LIMITING_KEY + host;
        String name = field == null ? null : field.replaceFirst("^-+", "");
        switch (operation) {
        case "-info":
            return toText(host + " limiting settings:", redisTemplate.opsForHash().entries(key));
        case "-reset":
            redisTemplate.delete(key);
            return host + " limiting settings reset.";
        case "-stat":
            Map<Object, Object> stat = redisTemplate.opsForHash().entries(LIMITING_STAT_KEY + host);
            if (value != null && value.length() > 0 && !"*".equals(value)) {
                Object count = stat.get(value);
                return value + ": " + (count == null ? "0" : count);
            }
            return toText(host + " refused uri:", stat);
        case "-set":
            if (name == null || name.isEmpty()) {
                return "Need a setting, e.g. limiting -set -h " + host + " -limitConcurrent 10";
            }
            redisTemplate.opsForHash().put(key, name, value == null ? "" : value);
            return host + " " + name + "=" + value;
        case "-add":
        case "-rm":
            if (name == null || !LIST_FIELDS.contains(name)) {
                return "Only -includes, -excludes and -errorUrls take " + operation;
            }
            Object old = redisTemplate.opsForHash().get(key, name);
            Set<String> items = new LinkedHashSet<>();
            for (String item : (old == null ? "" : old.toString()).split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
            for (String item : (value == null ? "" : value).split(",")) {
                if (item.trim().isEmpty()) {
                    continue;
                }
                if ("-add".equals(operation)) {
                    items.add(item.trim());
                } else {
                    items.remove(item.trim());
                }
            }
            String joined = String.join(",", items);
            redisTemplate.opsForHash().put(key, name, joined);
            return host + " " + name + "=" + joined;
        default:
            return "Unknown operation " + operation;
        }
    }

    private String toText(String title, Map<Object, Object> map) {
        StringBuilder sb = new StringBuilder(title).append('\n');
        if (map == null || map.isEmpty()) {
            return sb.append("(none)").toString();
        }
        for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(map).entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
