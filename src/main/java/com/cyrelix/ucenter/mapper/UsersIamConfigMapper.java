/*
 * MyBatis mapper for UsersIamConfig rows, offering primary-key CRUD and a lookup that binds both
 * an access key and a secret key as named parameters and returns one record, so its query must
 * match at most one row or MyBatis fails the call.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.UsersIamConfig;

import org.apache.ibatis.annotations.Param;

public interface UsersIamConfigMapper {
    int deleteByPrimaryKey(Long id);

    int insert(UsersIamConfig record);

    int insertSelective(UsersIamConfig record);

    UsersIamConfig selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(UsersIamConfig record);

    int updateByPrimaryKey(UsersIamConfig record);

    /**
     * 根据访问密钥获取用户信息
     */
    UsersIamConfig selectByAccessKeyAndSecretKey(@Param("accessKey")String accessKey,@Param("secretKey")String secretKey);
}
