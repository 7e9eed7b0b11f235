// Replaces the consumer configuration of the maker's ws-log library (cn.lannolin.ws.log); written from
// its callers, the web shell commands log and limiting (getMQServiceImpl()).
package cn.lannolin.ws.log.consumer.config;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The message transport of the shell log, property portal.ws-log.type. This stand-in carries the
 * Redis transport only (the Redis of spring.redis.*).
 */
public class ShellLogConsumerConfig {
    private final String type;
    private final StringRedisTemplate redisTemplate;

    public ShellLogConsumerConfig(String type, StringRedisTemplate redisTemplate) {
        this.type = type;
        this.redisTemplate = redisTemplate;
    }

    /**
     * @return the transport, null when portal.ws-log.type is not redis (rabbitmq is not carried by
     *         this stand-in)
     */
    public StringRedisTemplate getMQServiceImpl() {
        return "redis".equalsIgnoreCase(type) ? redisTemplate : null;
    }
}
