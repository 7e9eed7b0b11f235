package com.cyrelix.nea.core.util;

import com.cyrelix.config.Resources;
import com.cyrelix.nea.util.Configurations;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration of a schema: the rows of its table AD_PARAM, name to value (or to defaultvalue
 * when value is empty).
 */
public class ConfigurationManager {
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);

	private static final String SQL_PARAMS = "select name, value, defaultvalue from ad_param";

	/**
	 * Reads AD_PARAM of the database of dataSource
	 */
	public static Configurations createConfigurations(DataSource dataSource) {
		Properties props = new Properties();
		try (Connection conn = dataSource.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(SQL_PARAMS);
				ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				String name = rs.getString(1);
				String value = rs.getString(2);
				// An empty or null value falls back to defaultvalue. A row where both are null is
				// skipped, so that name stays absent, since Properties can't hold null.
				if (value == null || value.isEmpty()) {
					value = rs.getString(3);
				}
				if (name != null && value != null) {
					props.setProperty(name, value);
				}
			}
		} catch (SQLException e) {
			// The result set, statement and connection are closed before this is thrown, and
			// nothing partly read is returned.
			throw new NDSRuntimeException("Fail to load ad_param: " + e.getMessage(), e);
		}
		logger.debug("Loaded {} ad_param", props.size());
		return new Configurations(props);
	}

	/**
	 * Reads AD_PARAM of the default (main) database
	 */
	public static Configurations getDefaultConfiguratins() {
		return createConfigurations(Resources.getTranactionAwareDataSource());
	}
}
