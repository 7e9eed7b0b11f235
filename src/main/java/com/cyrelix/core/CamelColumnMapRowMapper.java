package com.cyrelix.core;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Maps a row to a map keyed by the camel-cased column labels (AD_CLIENT_ID -> adClientId).
 */
public class CamelColumnMapRowMapper extends ColumnMapRowMapper {

    @Override
    protected String getColumnKey(String columnName) {
        // Labels without underscores are only lower-cased, e.g. NAME -> name.
        return JdbcUtils.convertUnderscoreNameToPropertyName(columnName);
    }
}
