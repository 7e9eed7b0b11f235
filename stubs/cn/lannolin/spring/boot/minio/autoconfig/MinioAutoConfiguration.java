// Replaces the maker's library auto-configuration of MinIO (cn.lannolin.spring.boot.minio.autoconfig, not
// available): binds MinioProperties and makes the MinioSimpleTemplate bean. LeapApplication imports it.
package cn.lannolin.spring.boot.minio.autoconfig;

import cn.lannolin.commons.minio.MinioSimpleTemplate;

import io.minio.MinioClient;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MinioProperties.class)
public class MinioAutoConfiguration {

	@Bean
	public MinioSimpleTemplate minioSimpleTemplate(MinioProperties properties) {
		MinioClient client = MinioClient.builder()
				.endpoint(properties.getUrl())
				.credentials(properties.getAccessKey(), properties.getSecretKey())
				.build();
		return new MinioSimpleTemplate(client, properties.getBucket());
	}
}
