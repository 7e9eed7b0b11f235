/*
 * Declares MyBatis mapper methods that insert, fetch, update and delete AdLimitvalue records by
 * their Long primary key.
 */
package com.cyrelix.ops.mapper;

import com.cyrelix.ops.model.ad.AdLimitvalue;

public interface AdLimitvalueMapper {
    int deleteByPrimaryKey(Long id);

    int insert(AdLimitvalue record);

    int insertSelective(AdLimitvalue record);

    AdLimitvalue selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(AdLimitvalue record);

    int updateByPrimaryKey(AdLimitvalue record);
}
