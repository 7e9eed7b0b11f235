/*
 * Static holders for shared startup objects, assigned by Resources.setApplicationContext and read
 * through its static getters. Each field stays null until that callback has run.
 */
package com.cyrelix.config;

import cn.lannolin.commons.minio.MinioSimpleTemplate;

import javax.mail.Session;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public class ResourcesConstant {

	// Spring上下文对象
	public static ApplicationContext applicationContext;
	public static ServletContext servletContext;
	public static DataSource dataSource;
	/**
	 * The same data source wrapped in a TransactionAwareDataSourceProxy, so connections taken from
	 * it join Spring-managed transactions.
	 */
	public static DataSource tranactionAwareDataSource;
	public static DataSourceTransactionManager dataSourceTransactionManager;
	// 消息邮件会话对象: javax.mail.Session
	public static Session session;

	public static MinioSimpleTemplate minioSimpleTemplate;
	public static Environment environment;

	public final static String PREFIX_DATASOURCE = "spring.datasource.druid.oracleDB.";

}
