/*
 * Each row becomes a List whose index i holds column i+1, read with JdbcUtils.getResultSetValue.
 */
package com.cyrelix.core;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a row to the list of its column values, in column order.
 */
public class ListRowMapper implements RowMapper<List<Object>> {

    @Override
    public List<Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        List<Object> row = new ArrayList<>(count);
        // JDBC columns are 1-based, so a row of 3 columns reads indexes 1 to 3 into list positions
        // 0 to 2.
        for (int i = 1; i <= count; i++) {
            row.add(JdbcUtils.getResultSetValue(rs, i));
        }
        return row;
    }
}
