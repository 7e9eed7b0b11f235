// Replaces the auto-configuration of the maker's ws-log library (cn.lannolin.ws.log), which makes the
// beans the web shell commands log and limiting get with SpringUtil.getBean; written from those callers.
// Picked up through @Import(ShellLogConfiguration.class) on com.cyrelix.LeapApplication.
package cn.lannolin.ws.log.configuration;

import cn.lannolin.ws.log.cache.ShellLogCacheServiceImpl;
import cn.lannolin.ws.log.consumer.ShellLogConsumerServiceImpl;
import cn.lannolin.ws.log.consumer.config.ShellLogConsumerConfig;

import java.net.InetAddress;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The shell log beans, made only when portal.ws-log.enable=true (the shell commands report the
 * feature off when they are missing). portal.ws-log.type says the transport (redis),
 * portal.ws-log.host the name of this node, portal.limiting.enable whether limiting runs.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "portal.ws-log", name = "enable", havingValue = "true")
public class ShellLogConfiguration {

    @Bean
    public ShellLogHostConfig shellLogHostConfig(Environment env) {
        String host = env.getProperty("portal.ws-log.host");
        if (host == null || host.trim().isEmpty()) {
            String name;
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                name = "localhost";
            }
            host = name + ":" + env.getProperty("server.port", "8080");
        }
        return new ShellLogHostConfig(host.trim());
    }

    @Bean
    public ShellLogCacheServiceImpl shellLogCacheService(StringRedisTemplate redisTemplate, ShellLogHostConfig hostConfig) {
        return new ShellLogCacheServiceImpl(redisTemplate, hostConfig);
    }

    @Bean
    public ShellLogConsumerConfig shellLogConsumerConfig(Environment env, StringRedisTemplate redisTemplate) {
        return new ShellLogConsumerConfig(env.getProperty("portal.ws-log.type"), redisTemplate);
    }

    @Bean
    public ShellLogConsumerServiceImpl shellLogConsumerService(StringRedisTemplate redisTemplate,
            ShellLogCacheServiceImpl cacheService, Environment env) {
        return new ShellLogConsumerServiceImpl(redisTemplate, cacheService,
                env.getProperty("portal.limiting.enable", Boolean.class, false));
    }
}
