/*
 * Copies the Spring context and startup configuration into static holders so that code outside
 * Spring can reach them. Spring calls setApplicationContext after the autowired fields are
 * injected. It then stores the context and servlet context, builds the Oracle data source with a
 * transaction-aware wrapper and a transaction manager, records the environment and MinIO template,
 * creates the configured bucket if it is absent, and copies BaseConfig values into Constant.
 * Data-source failures abort startup, while MinIO failures are only logged. The static getters
 * read ResourcesConstant and return null, or fail on getBean, until that callback has run.
 */
package com.cyrelix.config;

import cn.hutool.core.net.NetUtil;
import cn.lannolin.commons.minio.MinioSimpleTemplate;
import cn.lannolin.spring.boot.minio.autoconfig.MinioProperties;

import com.cyrelix.LeapApplication;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.mail.Session;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.stereotype.Component;

/**
 * 获取bean
 */
@Component
// ApplicationContextAware: 想拿到Spring上下文对象就实现该接口
public class Resources implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(Resources.class);

	@Autowired
	private Environment env;
	@Autowired
	private DataSourceConfig dataSourceConfig;
	// 系统配置项
	@Autowired
	private BaseConfig baseConfig;
	@Autowired
	private ServletContext servletContext;

	@Autowired
	private MinioSimpleTemplate minioSimpleTemplate;

	@Autowired
	MinioProperties minioProperties;

	/**
	 * Returns ds unchanged if it is already a transaction-aware proxy, so it is never wrapped
	 * twice. Otherwise it wraps ds so that connections taken through the proxy join Spring-managed
	 * transactions.
	 */
	private TransactionAwareDataSourceProxy transactionProxyDataSource(DataSource ds) {
		if ( ds instanceof TransactionAwareDataSourceProxy) {
			return (TransactionAwareDataSourceProxy)ds;
		}
		// 未包装时，用事务感知代理包装数据源
		TransactionAwareDataSourceProxy transactionAwareDataSourceProxy = new TransactionAwareDataSourceProxy();
		transactionAwareDataSourceProxy.setTargetDataSource(ds);
		return transactionAwareDataSourceProxy;
	}

	// 以编程方式取得Spring上下文对象ApplicationContext后放入ResourcesConstant静态
	@Override
	public void setApplicationContext(ApplicationContext ac) {
		long startTime = System.currentTimeMillis();
		log.info("begin setApplicationContext...");
		ResourcesConstant.applicationContext = ac;
		ResourcesConstant.servletContext = servletContext;
		try {
			ResourcesConstant.dataSource = dataSourceConfig.oracleDataSource(env);
			ResourcesConstant.tranactionAwareDataSource = transactionProxyDataSource(ResourcesConstant.dataSource);
			ResourcesConstant.dataSourceTransactionManager = dataSourceConfig.dataSourceTransactionManager(ResourcesConstant.dataSource);
			dataSourceConfig.transactionManager(ResourcesConstant.dataSource);
		} catch (Throwable e) {
			// Any failure while building the data source or its managers is rethrown as
			// IllegalStateException, which fails creation of this bean and so stops application
			// startup.
			log.error("设置数据源异常：" + e.fillInStackTrace());
			throw new IllegalStateException("设置数据源异常", e);
		}
		ResourcesConstant.environment = env;
		ResourcesConstant.minioSimpleTemplate = this.minioSimpleTemplate;
		// minio
		log.info(">>> minioSimpleTemplate initialized... bucket: "+this.minioSimpleTemplate.getBucketName());
		// Bucket setup errors are caught inside minio(), so an unreachable MinIO server does not
		// stop startup.
		minio();
		// 配置项
		setBaseConfig(baseConfig);
		// 执行结束，打印日志
		long duration = System.currentTimeMillis() - startTime;
		log.info("end setApplicationContext. time = {}ms", Long.valueOf(duration));
	}

	/**
	 * Creates the bucket only when getBucket returns null, and applies the policy only right after
	 * creating it, so an existing bucket keeps its current policy. Any exception is logged as a
	 * warning and swallowed.
	 */
	private void minio() {
		String bucketName = minioProperties.getBucket();
		try {
			if (minioSimpleTemplate.getBucket(bucketName) == null) {
				minioSimpleTemplate.createBucket(bucketName);
				minioSimpleTemplate.setBucketPolicy(bucketName,policyJson(bucketName));
				log.info("Created bucketName: {} with {}", bucketName, minioProperties.getUrl());
			}
		} catch (Exception e) {
			log.warn("Create bucketName error {}", bucketName, e);

		}
	}

	private String policyJson(String bucketName) {
		String json = "{\n" +
				" \"Statement\": [\n" +
				"  {\n" +
				"   \"Action\": [\n" +
				"    \"s3:GetBucketLocation\",\n" +
				"    \"s3:ListBucketMultipartUploads\"\n" +
				"   ],\n" +
				"   \"Effect\": \"Allow\",\n" +
				"   \"Principal\": {\n" +
				"    \"AWS\": [\n" +
				"     \"*\"\n" +
				"    ]\n" +
				"   },\n" +
				"   \"Resource\": [\n" +
				"    \"arn:aws:s3:::@bucket@\"\n" +
				"   ]\n" +
				"  },\n" +
				"  {\n" +
				"   \"Action\": [\n" +
				"    \"s3:GetObject\"\n" +
				"   ],\n" +
				"   \"Effect\": \"Allow\",\n" +
				"   \"Principal\": {\n" +
				"    \"AWS\": [\n" +
				"     \"*\"\n" +
				"    ]\n" +
				"   },\n" +
				"   \"Resource\": [\n" +
				"    \"arn:aws:s3:::@bucket@/*\"\n" +
				"   ]\n" +
				"  }\n" +
				" ],\n" +
				" \"Version\": \"2012-10-17\"\n" +
				"}";
		return json.replaceAll("@bucket@",bucketName);

	}

	// 返回Spring上下文
	public static ApplicationContext getApplicationContext() {
		return ResourcesConstant.applicationContext;
	}

	public static ServletContext getServletContext() {
		return ResourcesConstant.servletContext;
	}

	// 获取bean
	public static Object getBean(String name) {
		// Both getBean overloads delegate to the stored context and throw NullPointerException if
		// called before setApplicationContext has run.
		return ResourcesConstant.applicationContext.getBean(name);
	}

	// 获取bean
	public static <T> T getBean(Class<T> clazz) {
		return ResourcesConstant.applicationContext.getBean(clazz);
	}

	public static DataSource getDataSource() {
		return ResourcesConstant.dataSource;
	}

	public static DataSource getTranactionAwareDataSource() {
		return ResourcesConstant.tranactionAwareDataSource;
	}

	public static Session getMailSession() {
		return ResourcesConstant.session;
	}

	/**
	 * Builds an identifier from the host name plus a random suffix, e.g. host app01 gives
	 * app01-QWERTZ. When the resolved name is empty or "localhost", it falls back to COMPUTERNAME,
	 * then HOSTNAME, then ten random uppercase letters.
	 */
	private static String createServerId() {
		String hostName = null;
		InetAddress localhost = NetUtil.getLocalhost();
		if (null != localhost) {
			hostName = localhost.getHostName();
		}
		if (Validator.isNull(hostName) || "localhost".equalsIgnoreCase(hostName)) {
			// 从系统环境变量中取
			hostName = System.getenv("COMPUTERNAME");
			if (Validator.isNull(hostName)) {
				hostName = System.getenv("HOSTNAME");
			}
			if (Validator.isNull(hostName)) {
				hostName = RandomStringUtils.random(10, true, false).toUpperCase();
			}
		}
		String rand = RandomStringUtils.random(6, true, false).toUpperCase();
		return String.join("-", hostName, rand);
	}

	/**
	 * 获取系统属性路径
	 */
	private static String initNEAPath(String neaPropertiesFilePath) {
		
		// The path is resolved in this order: the given argument, the nea.config.path system
		// property, then act.nea/conf/nea.properties under the application home directory.
		if(Validator.isNull(neaPropertiesFilePath) ) {
			neaPropertiesFilePath=System.getProperty("nea.config.path");
		}
		
		//双null的时间，从系统运行目录下拼接nea.properties路径
		if(Validator.isNull(neaPropertiesFilePath)) {
			ApplicationHome home = new ApplicationHome(LeapApplication.class);
			
			File homeDir = home.getDir();//打成jar在jar包所在目录，开发工具运行时在target的classs目录下
			File neaPropFileFolder = new File(homeDir.getAbsolutePath() + File.separator + "act.nea" + File.separator
					+ "conf");
			//取到nea.properties所在的文件夹
			if(!neaPropFileFolder.exists()) {
				// The default location requires the act.nea/conf folder to exist already; it is
				// not created here.
				throw new NDSRuntimeException("Folder not exists: " + neaPropFileFolder.getAbsolutePath() +  ", set -Dnea.config.path=/your_path_to/nea.properties in java bootstrap or portal.nea in application.yml" );
			}
			
			//home下nea.properties
			neaPropertiesFilePath = neaPropFileFolder.getAbsolutePath() + File.separator + "nea.properties";
		
		}
		
		File file = new File(neaPropertiesFilePath);
		// Only the parent folder must exist; the properties file itself is created below if it is
		// missing.
		if (!file.getParentFile().exists()) {
			throw new NDSRuntimeException("Folder not exists: " + file.getParentFile().getAbsolutePath() + ", set -Dnea.config.path=/your_path_to/nea.properties in java bootstrap or portal.nea in application.yml");
		}
		
		try {
			// A new file gets a single server.id entry. An existing file gets one only if its
			// server.id is empty, so an id once written stays the same across restarts.
			if (!file.exists()) {
				Properties props = new Properties();
				props.setProperty("server.id", createServerId());
				Configurations conf = new Configurations(props);
				conf.save(file.getAbsolutePath());
				
			} else {
				Configurations conf = null;
				URL url = file.toURI().toURL();
				conf = new Configurations(url.openStream());
				String svrId = conf.getProperty("server.id");
				if (Validator.isNull(svrId)) {
					svrId = createServerId();
					conf.set("server.id", svrId);
					conf.save(file.getAbsolutePath());
				}
			}
			
		} catch (Exception ex) {
			// Any read or write error becomes an NDSRuntimeException, which propagates out of
			// setApplicationContext and stops startup.
			log.error("Fail to initNEAPath with nea.properties path {}",file.getAbsoluteFile(),ex);
			throw new NDSRuntimeException("Fail to ini nea.properties path:" + ex.getMessage());
		}
		
		
		return file.getAbsolutePath();
	}

	/**
	 * The nea.properties path is resolved and prepared first, so a missing folder stops startup
	 * before any other Constant field is assigned. The remaining fields are copied straight from
	 * BaseConfig.
	 */
	private static void setBaseConfig(BaseConfig baseConfig) {
		String neaPath = initNEAPath(baseConfig.getNea());
		Constant.nea = neaPath;
		Constant.isValToken = baseConfig.getIsValToken();
		Constant.valTokenUrl = baseConfig.getValTokenUrl();
		Constant.configUrl = baseConfig.getConfigUrl();
		Constant.badUrls = baseConfig.getBadUrls();
		Constant.isValLicense = baseConfig.getIsValLicense();
		Constant.noCacheUrls = baseConfig.getNoCacheUrls();
		Constant.defaultPageUrls = baseConfig.getDefaultPageUrls();
	}

}
