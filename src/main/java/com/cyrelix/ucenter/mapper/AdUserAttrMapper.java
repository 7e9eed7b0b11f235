/*
 * MyBatis mapper for AdUserAttr rows, offering primary-key insert, select, update and delete, and
 * selectList, which takes no filter arguments.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.AdUserAttr;

import java.util.List;

public interface AdUserAttrMapper {
    int deleteByPrimaryKey(Long id);

    int insert(AdUserAttr record);

    int insertSelective(AdUserAttr record);

    AdUserAttr selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(AdUserAttr record);

    int updateByPrimaryKey(AdUserAttr record);

    List<AdUserAttr> selectList();
}
