/*
 * MyBatis mapper for AdParam rows with primary-key insert, select, update and delete plus a
 * single-row lookup by name; int results are affected row counts.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.AdParam;

public interface AdParamMapper {

    int deleteByPrimaryKey(Long id);

    int insert(AdParam record);

    int insertSelective(AdParam record);

    AdParam selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(AdParam record);

    int updateByPrimaryKey(AdParam record);

    AdParam selectByName(String name);
}
