// Replaces the maker's library class cn.lannolin.commons.minio.MinioSimpleTemplate (not available), written
// from its callers (Resources, OpsProductController, UCenterConfigurationServiceImpl) over the io.minio 8.5 client.
package cn.lannolin.commons.minio;

import io.minio.ComposeObjectArgs;
import io.minio.ComposeSource;
import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.SetBucketPolicyArgs;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Object store operations on a MinIO (S3) server. Failures of the server come out as
 * {@link MinioOperationException}.
 */
public class MinioSimpleTemplate {

	/** part size for streams of unknown length */
	private static final long PART_SIZE = 10L * 1024 * 1024;

	private final MinioClient client;

	private final String bucketName;

	/**
	 * @param client     the client of the server
	 * @param bucketName the default bucket (used by {@link #getItem(String)})
	 */
	public MinioSimpleTemplate(MinioClient client, String bucketName) {
		this.client = client;
		this.bucketName = bucketName;
	}

	/**
	 * @return the default bucket
	 */
	public String getBucketName() {
		return bucketName;
	}

	/**
	 * @return the bucket, null when the server has none of that name
	 */
	public Bucket getBucket(String bucket) {
		try {
			for (Bucket b : client.listBuckets()) {
				if (b.name().equals(bucket)) {
					return b;
				}
			}
			return null;
		} catch (Exception e) {
			throw new MinioOperationException("list buckets", e);
		}
	}

	public void createBucket(String bucket) {
		try {
			client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
		} catch (Exception e) {
			throw new MinioOperationException("create bucket " + bucket, e);
		}
	}

	/**
	 * @param policyJson an S3 bucket policy document
	 */
	public void setBucketPolicy(String bucket, String policyJson) {
		try {
			client.setBucketPolicy(SetBucketPolicyArgs.builder().bucket(bucket).config(policyJson).build());
		} catch (Exception e) {
			throw new MinioOperationException("set policy of bucket " + bucket, e);
		}
	}

	/**
	 * @return all objects of the bucket whose name starts with prefix, in all sub folders
	 */
	public List<Item> fullListItem(String bucket, String prefix) {
		List<Item> items = new ArrayList<>();
		try {
			for (Result<Item> result : client.listObjects(
					ListObjectsArgs.builder().bucket(bucket).prefix(prefix).recursive(true).build())) {
				Item item = result.get();
				if (!item.isDir()) {
					items.add(item);
				}
			}
		} catch (Exception e) {
			throw new MinioOperationException("list objects of " + bucket + "/" + (prefix == null ? "" : prefix), e);
		}
		return items;
	}

	/**
	 * @return all objects of the bucket
	 */
	public List<Item> fullListItem(String bucket) {
		return fullListItem(bucket, null);
	}

	/**
	 * Removes one object; a name ending with "/" removes every object under that prefix.
	 */
	public void remove(String bucket, String objectName) {
		List<String> names = objectName.endsWith("/")
				? fullListItem(bucket, objectName).stream().map(Item::objectName).collect(Collectors.toList())
				: Collections.singletonList(objectName);
		for (String name : names) {
			try {
				client.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(name).build());
			} catch (Exception e) {
				throw new MinioOperationException("remove " + bucket + "/" + name, e);
			}
		}
	}

	/**
	 * Writes the object srcObject as dstObject (server side; the source stays).
	 */
	public void compose(String srcBucket, String srcObject, String dstBucket, String dstObject) throws Exception {
		client.composeObject(ComposeObjectArgs.builder().bucket(dstBucket).object(dstObject)
				.sources(Collections.singletonList(ComposeSource.builder().bucket(srcBucket).object(srcObject).build()))
				.build());
	}

	/**
	 * Copies the object srcObject to dstObject (server side).
	 */
	public void copy(String srcBucket, String srcObject, String dstBucket, String dstObject) {
		try {
			client.copyObject(CopyObjectArgs.builder().bucket(dstBucket).object(dstObject)
					.source(CopySource.builder().bucket(srcBucket).object(srcObject).build()).build());
		} catch (Exception e) {
			throw new MinioOperationException("copy " + srcBucket + "/" + srcObject + " to " + dstBucket + "/" + dstObject, e);
		}
	}

	/**
	 * Stores the stream (read to its end, not closed) as the object.
	 */
	public void put(String bucket, String objectName, InputStream in, String contentType) {
		try {
			client.putObject(PutObjectArgs.builder().bucket(bucket).object(objectName)
					.stream(in, -1, PART_SIZE).contentType(contentType).build());
		} catch (Exception e) {
			throw new MinioOperationException("put " + bucket + "/" + objectName, e);
		}
	}

	/**
	 * @param objectPath name of an object of the default bucket
	 * @return the content; the caller closes it
	 */
	public InputStream getItem(String objectPath) {
		try {
			return client.getObject(GetObjectArgs.builder().bucket(bucketName).object(objectPath).build());
		} catch (Exception e) {
			throw new MinioOperationException("get " + bucketName + "/" + objectPath, e);
		}
	}

	/**
	 * A failed object store operation.
	 */
	public static class MinioOperationException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public MinioOperationException(String operation, Throwable cause) {
			super(operation + " failed: " + cause.getMessage(), cause);
		}
	}
}
