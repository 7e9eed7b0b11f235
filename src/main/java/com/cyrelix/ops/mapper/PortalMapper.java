/*
 * Declares MyBatis lookups for table ids, sequence values, AdLimitvalue rows by group and value,
 * and web action ids, plus execSelectSql, which binds a whole SQL string as sql and returns a
 * single ordered map.
 */
package com.cyrelix.ops.mapper;

import com.cyrelix.ops.model.ad.AdLimitvalue;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PortalMapper {
    Integer searchTableId(@Param("tableName") String tableName);
    Integer getSequence(@Param("tableName")String tableName);

    List<AdLimitvalue> getAdLimitValue(@Param("groupName")String groupName,@Param("value")String value);
    LinkedHashMap execSelectSql(@Param("sql")String sql);

    Integer searchWebActionId(@Param("webActionName")String webActionName);
}
