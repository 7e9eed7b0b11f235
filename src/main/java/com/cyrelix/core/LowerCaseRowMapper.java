package com.cyrelix.core;

import org.springframework.jdbc.core.ColumnMapRowMapper;

import java.util.Locale;

/**
 * Maps a row to a map keyed by the lower-cased column labels (AD_CLIENT_ID -> ad_client_id).
 */
public class LowerCaseRowMapper extends ColumnMapRowMapper {

    @Override
    protected String getColumnKey(String columnName) {
        return columnName.toLowerCase(Locale.ROOT);
    }
}
