// Replaces the cache service of the maker's ws-log library (cn.lannolin.ws.log); written from its
// callers, the web shell commands log and limiting (logHashKeysHosts()), over the Redis of spring.redis.*.
package cn.lannolin.ws.log.cache;

import cn.lannolin.ws.log.configuration.ShellLogHostConfig;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * The nodes whose logs can be followed: the Redis hash {@link #HOSTS_KEY}, field the host, value the
 * time it registered. Every node registers at start, again when {@link #RELOAD_CHANNEL} says so,
 * and leaves at stop.
 */
public class ShellLogCacheServiceImpl {
    private static final Logger logger = LoggerFactory.getLogger(ShellLogCacheServiceImpl.class);

    public static final String HOSTS_KEY = "portal:ws-log:hosts";
    public static final String RELOAD_CHANNEL = "portal:ws-log:hosts:reload";

    private final StringRedisTemplate redisTemplate;
    private final ShellLogHostConfig hostConfig;
    private RedisMessageListenerContainer container;

    public ShellLogCacheServiceImpl(StringRedisTemplate redisTemplate, ShellLogHostConfig hostConfig) {
        this.redisTemplate = redisTemplate;
        this.hostConfig = hostConfig;
    }

    @PostConstruct
    public void start() {
        try {
            registerHost();
            container = new RedisMessageListenerContainer();
            container.setConnectionFactory(redisTemplate.getConnectionFactory());
            container.addMessageListener((message, pattern) -> registerHost(), new ChannelTopic(RELOAD_CHANNEL));
            container.afterPropertiesSet();
            container.start();
        } catch (Exception e) {
            // the portal runs on without the shell log when Redis is away
            logger.error("Fail to register shell log host " + hostConfig.getHost(), e);
        }
    }

    @PreDestroy
    public void stop() {
        try {
            if (container != null) {
                container.stop();
                container.destroy();
            }
            redisTemplate.opsForHash().delete(HOSTS_KEY, hostConfig.getHost());
        } catch (Exception e) {
            logger.warn("Fail to unregister shell log host {}: {}", hostConfig.getHost(), e.getMessage());
        }
    }

    /**
     * Adds this node to the hosts
     */
    public void registerHost() {
        redisTemplate.opsForHash().put(HOSTS_KEY, hostConfig.getHost(), String.valueOf(System.currentTimeMillis()));
        logger.debug("Registered shell log host {}", hostConfig.getHost());
    }

    /**
     * Removes every host
     */
    public void clearHosts() {
        redisTemplate.delete(HOSTS_KEY);
    }

    /**
     * @return the hosts, sorted; null when none is registered
     */
    public Set<String> logHashKeysHosts() {
        Set<Object> keys = redisTemplate.opsForHash().keys(HOSTS_KEY);
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        Set<String> hosts = new TreeSet<>();
        for (Object key : keys) {
            hosts.add(String.valueOf(key));
        }
        return hosts;
    }
}
