/*
 * Spring service that hands platform-based group-user lookups straight to the MyBatis-style
 * mapper, adding no filtering or caching of its own.
 */
package com.cyrelix.ucenter.service.impl;

import com.cyrelix.ucenter.mapper.GroupUserMapper;
import com.cyrelix.ucenter.model.GroupUser;
import com.cyrelix.ucenter.service.GroupUserService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupUserServiceImpl implements GroupUserService {
	
	@Autowired
	private GroupUserMapper groupUserMapper;

	@Override
	public List<GroupUser> selectByPlatform(String platform) {

		// Returns whatever list the mapper yields for this platform, unchanged.
		return groupUserMapper.selectByPlatform(platform);
	}


}
