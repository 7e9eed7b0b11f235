/*
 * Declares MyBatis mapper methods for AdSql records: primary-key insert, fetch, update and delete,
 * plus a lookup by name bound as sqlName.
 */
package com.cyrelix.ops.mapper;

import com.cyrelix.ops.model.ad.AdSql;

import org.apache.ibatis.annotations.Param;

public interface AdSqlMapper {
    int deleteByPrimaryKey(Long id);

    int insert(AdSql record);

    int insertSelective(AdSql record);

    AdSql selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(AdSql record);

    int updateByPrimaryKey(AdSql record);

    AdSql queryValueByAdSqlName(@Param("sqlName")String sqlName);

}
