// Replaces the maker's library class cn.lannolin.spring.boot.minio.autoconfig.MinioProperties (not available),
// written from its callers (Resources, OpsProductController); bound to the settings minio.*.
package cn.lannolin.spring.boot.minio.autoconfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * Settings of the MinIO (S3) server: minio.url, minio.access-key, minio.secret-key, minio.bucket.
 */
@ConfigurationProperties(prefix = "minio")
@Getter
@Setter
public class MinioProperties {

	/** endpoint, e.g. http://127.0.0.1:4569 */
	private String url;

	private String accessKey;

	private String secretKey;

	/** the bucket the application keeps its objects in */
	private String bucket;
}
