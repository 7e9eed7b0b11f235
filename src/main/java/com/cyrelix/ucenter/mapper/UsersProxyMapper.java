/*
 * MyBatis mapper for UsersProxy rows: primary-key CRUD plus an exact-name lookup and a
 * case-insensitive name search.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.UsersProxy;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UsersProxyMapper {
    int deleteByPrimaryKey(Long id);

    int insert(UsersProxy record);

    int insertSelective(UsersProxy record);

    UsersProxy selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(UsersProxy record);

    int updateByPrimaryKey(UsersProxy record);

    UsersProxy selectByName(@Param("name") String username);

    /**
     * Returns a list because a case-insensitive match can hit several rows, while selectByName
     * must yield at most one.
     */
    List<UsersProxy> selectListByNameIgnoreCase(@Param("name") String username);
}
