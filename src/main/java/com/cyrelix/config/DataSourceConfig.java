package com.cyrelix.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.cyrelix.h2.OracleSqlFilter;

import java.util.Arrays;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 数据源配置: Druid pools over the settings spring.datasource.druid.oracleDB.*
 * (url, userName, passWord, driverClassName and the Druid pool settings).
 * The pool of the default schema is the DataSource bean that JdbcTemplate, MyBatis and
 * Resources share; Database asks for one pool per extra schema.
 */
@Configuration
public class DataSourceConfig {

	/**
	 * The pool of the default schema. Resources calls this through the configuration proxy, so it
	 * gets this same bean.
	 */
	@Bean(name = "oracleDataSource")
	public DataSource oracleDataSource(Environment env) {
		String prefix = ResourcesConstant.PREFIX_DATASOURCE;
		// userName and url are read under the same prefix; "main" is the key of the default
		// schema's pool.
		return getDruidDataSource(env, prefix, env.getProperty(prefix + "userName"), env.getProperty(prefix + "url"),
				"main");
	}

	/**
	 * The transaction manager of every @Transactional("oracleManager").
	 */
	@Bean(name = "oracleManager")
	public DataSourceTransactionManager dataSourceTransactionManager(DataSource dataSource) {
		// Bound to the DataSource bean, the pool of the default schema.
		return new DataSourceTransactionManager(dataSource);
	}

	public PlatformTransactionManager transactionManager(DataSource dataSource) {
		return dataSourceTransactionManager(dataSource);
	}

	/**
	 * A pool with the settings under prefix (e.g. "spring.datasource.druid.oracleDB."), connecting
	 * as userName to url; key names the pool (the schema key).
	 */
	public DataSource getDruidDataSource(Environment env, String prefix, String userName, String url, String key) {
		DruidDataSource ds = new DruidDataSource();
		// Binds the Druid settings under prefix onto the new pool, e.g.
		// spring.datasource.druid.oracleDB.maxActive goes to setMaxActive.
		Binder.get(env).bind(ConfigurationPropertyName.adapt(prefix, '.'), Bindable.ofInstance(ds));
		// Set after binding, so the key, url and userName passed in replace any values bound from
		// the prefix.
		ds.setName(key);
		ds.setUrl(url);
		ds.setUsername(userName);
		// Only jdbc:h2: URLs get the init statements and the filter; the init statements run on
		// every new physical connection, so each starts in the user's schema.
		if (url != null && url.startsWith("jdbc:h2:")) {
			// H2 stands in for Oracle, where each user works in its own schema and its temporary tables outlive a restart
			ds.setConnectionInitSqls(Arrays.asList("CREATE SCHEMA IF NOT EXISTS " + userName, "SET SCHEMA " + userName,
					"RUNSCRIPT FROM 'classpath:db/temporary.sql'"));
			// and takes the Oracle statements it can't parse in a form it runs
			ds.getProxyFilters().add(new OracleSqlFilter());
		}
		// Returned uninitialised; Druid initialises the pool on its first getConnection.
		return ds;
	}
}
