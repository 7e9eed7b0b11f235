/*
 * Spring service that forwards every IAM-config operation one-to-one to the mapper, returning its
 * affected-row counts or records unchanged. It adds no validation, caching or transaction
 * boundaries of its own, so any rules come from the mapper's SQL and from callers, such as the
 * ticket login flow.
 */
package com.cyrelix.ucenter.service.impl;

import com.cyrelix.ucenter.mapper.UsersIamConfigMapper;
import com.cyrelix.ucenter.model.UsersIamConfig;
import com.cyrelix.ucenter.service.UserIamConfigService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class UserIamConfigServiceImpl implements UserIamConfigService {
	@Resource
	private UsersIamConfigMapper usersIamConfigMapper;

	@Override
	public int deleteByPrimaryKey(Long id) {
		return usersIamConfigMapper.deleteByPrimaryKey(id);
	}

	@Override
	public int insert(UsersIamConfig record) {
		return usersIamConfigMapper.insert(record);
	}

	@Override
	public int insertSelective(UsersIamConfig record) {
		return usersIamConfigMapper.insertSelective(record);
	}

	@Override
	public UsersIamConfig selectByPrimaryKey(Long id) {
		return usersIamConfigMapper.selectByPrimaryKey(id);
	}

	@Override
	public int updateByPrimaryKeySelective(UsersIamConfig record) {
		return usersIamConfigMapper.updateByPrimaryKeySelective(record);
	}

	@Override
	public int updateByPrimaryKey(UsersIamConfig record) {
		return usersIamConfigMapper.updateByPrimaryKey(record);
	}

	/**
	 * Matches on both keys at once, so a wrong secret for a valid access key yields whatever the
	 * mapper returns for no match, not a separate error.
	 */
	@Override
	public UsersIamConfig selectByAccessKeyAndSecretKey(String accessKey, String secretKey) {
		return usersIamConfigMapper.selectByAccessKeyAndSecretKey(accessKey, secretKey);
	}
}
