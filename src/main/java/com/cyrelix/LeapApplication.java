/*
 * Starts the Spring application and adds three shared beans. The RestTemplate comes from Spring
 * Boot's builder. The Redisson client reuses the single Redis server, database and password of the
 * spring.redis settings. The Thymeleaf engine renders template text passed in as a string instead
 * of template files. MyBatis mapper interfaces are scanned in every com.cyrelix.*.mapper package.
 */
package com.cyrelix;

import cn.lannolin.autoconfigure.support.SupportAutoConfiguration;
import cn.lannolin.messaging.config.MessagingConfiguration;
import cn.lannolin.spring.boot.minio.autoconfig.MinioAutoConfiguration;
import cn.lannolin.ws.log.configuration.ShellLogConfiguration;

import org.mybatis.spring.annotation.MapperScan;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.client.RestTemplate;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.templateresolver.StringTemplateResolver;

/**
 * 启动类
 */
@SpringBootApplication
@ServletComponentScan
@MapperScan("com.cyrelix.*.mapper")
@Import({ SupportAutoConfiguration.class, MessagingConfiguration.class, MinioAutoConfiguration.class,
		ShellLogConfiguration.class })
public class LeapApplication {

	public static void main(String[] args) {
		SpringApplication.run(LeapApplication.class, args);
	}

	@Bean
	public RestTemplate restTemplate(RestTemplateBuilder builder) {
		return builder.build();
	}

	/**
	 * Redisson on the Redis of spring.redis.*
	 */
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(RedisProperties redis) {
		Config config = new Config();
		config.useSingleServer().setAddress("redis://" + redis.getHost() + ":" + redis.getPort())
				.setDatabase(redis.getDatabase()).setPassword(redis.getPassword());
		return Redisson.create(config);
	}

	/**
	 * Thymeleaf over template text: the mail captcha content read from lifecycle.user.captcha.mail.content.location
	 */
	@Bean
	public TemplateEngine stringTemplateEngine() {
		TemplateEngine engine = new TemplateEngine();
		// StringTemplateResolver treats the string handed to process() as the template itself, so
		// callers pass the template content, not a template name.
		engine.setTemplateResolver(new StringTemplateResolver());
		return engine;
	}
}
