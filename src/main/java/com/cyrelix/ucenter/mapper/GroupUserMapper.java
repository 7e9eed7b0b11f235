/*
 * MyBatis mapper for GroupUser rows keyed by groupUserId, with primary-key CRUD and
 * selectByPlatform, which returns a list because several rows may match one platform value.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.GroupUser;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GroupUserMapper {
    int insert(GroupUser record);
    int insertSelective(GroupUser record);
    List<GroupUser> selectByPlatform(@Param("platform") String platform);
    GroupUser selectByPrimaryKey(Long groupUserId);
    int updateByPrimaryKeySelective(GroupUser user);
    int updateByPrimaryKey(GroupUser user);
    int deleteByPrimaryKey(Long groupUserId);
}
