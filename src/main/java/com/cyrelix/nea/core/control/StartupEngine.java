/*
 * Brings up the core services once at startup, in the fixed order of init. It seeds an empty
 * database, registers the configuration and web helpers in ServletContextManager, copies missing
 * placeholder images, and may upgrade the database version. It then loads the table metadata,
 * listens for reload notices, and starts AppManager and the log service. Only the DataSource and
 * BaseConfig are injected; the rest comes from singletons.
 */
package com.cyrelix.nea.core.control;

import com.cyrelix.config.BaseConfig;
import com.cyrelix.config.Constant;
import com.cyrelix.nea.core.control.web.AttachmentManager;
import com.cyrelix.nea.core.control.web.ClientControllerWebImpl;
import com.cyrelix.nea.core.control.web.SecurityManagerWebImpl;
import com.cyrelix.nea.core.control.web.ServletContextManager;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.io.PluginController;
import com.cyrelix.nea.core.log.LogEngine;
import com.cyrelix.nea.core.schema.DBVersionManager;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.TableManagerLoader;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Configurations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * 启动引擎: run by StartupRunner once the beans are made (Resources has set up the data source
 * and nea.properties).
 */
@Component
public class StartupEngine {
	private static final Logger logger = LoggerFactory.getLogger(StartupEngine.class);

	@Autowired
	private DataSource dataSource;

	@Autowired
	private BaseConfig baseConfig;

	public void init() throws Exception {
		// Runs first, so the schema scripts have already run when the version check and the table
		// metadata load that follow are reached.
		createTablesIfEmpty();

		ServletContextManager manager = ServletContextManager.getInstance();
		// The stream on Constant.nea is closed as soon as Configurations has read it.
		try (FileInputStream is = new FileInputStream(Constant.nea)) {
			manager.setActor("nea.configs", new Configurations(is));
		}
		manager.setActor("nea.web.webController", new ClientControllerWebImpl());
		manager.setActor("nea.web.securityManager", new SecurityManagerWebImpl());
		manager.setActor("nea.web.AttachmentManager", new AttachmentManager());
		manager.setActor("nea.io.plugincontroller", new PluginController(new File(ConfigValues.DIR_NEA_ROOT, "plugin")));
		installPlaceholders();

		Database database = Database.getInstance();
		// When BaseConfig says to skip the check, no upgrade runs, but the table manager below is
		// still loaded.
		if (!baseConfig.isSkipDbVersionCheck()) {
			new DBVersionManager().upgrade();
		}
		// Loaded before the subscriber thread starts, so reload notices are only handled after
		// this first load has finished.
		database.getTableManager(null, true);
		subscribeTableManagerLoader();

		new AppManager().startup();
		// getInstance starts the log service
		LogEngine.getInstance();
		logger.info("StartupEngine inited, schema {}", database.getDefaultSchema());
	}

	/**
	 * Creates the tables and seed rows (db/schema.sql, db/data.sql) when the database has no USERS
	 * table.
	 */
	private void createTablesIfEmpty() throws SQLException {
		try (Connection conn = dataSource.getConnection();
				ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), "USERS", new String[] { "TABLE" })) {
			if (rs.next()) {
				return;
			}
		}
		logger.info("Empty database, running db/schema.sql and db/data.sql");
		ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("db/schema.sql"),
				new ClassPathResource("db/data.sql"));
		populator.setSqlScriptEncoding("UTF-8");
		// The scripts run in order, schema then data. A failing statement throws out of init.
		populator.execute(dataSource);
	}

	/**
	 * Puts the placeholder image the binary handlers fall back on under WEB_ROOT when missing:
	 * Pdtimg's /pdt/m/noimg.jpg and Thumbnail's /nea/core/images/&lt;size&gt;_noimg.jpg.
	 */
	private void installPlaceholders() {
		for (String path : new String[] { "pdt/m/noimg.jpg", "nea/core/images/l_noimg.jpg", "nea/core/images/m_noimg.jpg",
				"nea/core/images/s_noimg.jpg" }) {
			File file = new File(ConfigValues.WEB_ROOT, path);
			if (file.exists()) {
				continue;
			}
			// Creates missing parent directories such as WEB_ROOT/nea/core/images. Files.copy
			// without options fails on an existing target, which the exists check above rules out.
			file.getParentFile().mkdirs();
			// The same classpath image is copied to all four paths. A failed copy is logged, and
			// the loop goes on with the next path.
			try (InputStream is = new ClassPathResource("web/noimg.jpg").getInputStream()) {
				Files.copy(is, file.toPath());
			} catch (IOException e) {
				logger.warn("Fail to install placeholder {}", file.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Metadata changes that other servers announce on the Redis channel "tablemanager" reload the
	 * schemas here; the subscription holds one connection in its own thread.
	 */
	private void subscribeTableManagerLoader() {
		Thread thread = new Thread(() -> {
			// subscribe blocks for as long as the subscription lasts, hence the separate thread.
			// When it ends or fails, the connection is closed and the thread exits without
			// subscribing again.
			try (Jedis jedis = WebUtils.getJedis()) {
				jedis.subscribe(new TableManagerLoader(), TableManagerLoader.CHANNEL);
			} catch (Throwable t) {
				logger.error("Subscription to redis channel " + TableManagerLoader.CHANNEL + " ended", t);
			}
		}, "tablemanager-subscriber");
		// As a daemon, the thread does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		thread.start();
	}
}
