package com.cyrelix.ucenter.service;

import com.cyrelix.ucenter.model.UsersIamConfig;

/**
 * Stores access-key credentials for users. The lookup by key pair is what ticket login
 * authentication relies on.
 */
public interface UserIamConfigService {
	int deleteByPrimaryKey(Long id);

	int insert(UsersIamConfig record);

	int insertSelective(UsersIamConfig record);

	UsersIamConfig selectByPrimaryKey(Long id);

	int updateByPrimaryKeySelective(UsersIamConfig record);

	int updateByPrimaryKey(UsersIamConfig record);

	/**
	 * 根据access key和secret key查询
	 * @param accessKey 密钥
	 * @param secretKey 认证密钥
	 * @return 认证信息
	 */
	UsersIamConfig selectByAccessKeyAndSecretKey(String accessKey, String secretKey);
}
