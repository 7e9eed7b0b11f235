// Replaces the maker's library auto-configuration of MinIO (cn.lannolin.spring.boot.minio.autoconfig, not
// available): binds MinioProperties and makes the MinioSimpleTemplate bean. LeapApplication imports it.
package cn.lannolin.spring.boot.minio.autoconfig;

import cn.lannolin.commons.minio.MinioSimpleTemplate;

import io.minio.MinioClient;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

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
				// idle connections are dropped before the server's keep-alive (Node's 5 s for s3rver) ends them, so a
				// pooled connection is never reused after the server has closed it ("unexpected end of stream")
				.httpClient(new OkHttpClient.Builder().connectionPool(new ConnectionPool(5, 2, TimeUnit.SECONDS)).build())
				.build();
		return new MinioSimpleTemplate(client, properties.getBucket());
	}
}
