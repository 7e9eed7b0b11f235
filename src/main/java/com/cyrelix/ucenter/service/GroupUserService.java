/*
 * Contract for fetching group users that belong to a given platform.
 */
package com.cyrelix.ucenter.service;

import com.cyrelix.ucenter.model.GroupUser;

import java.util.List;

public interface GroupUserService {
	/**
	 * 根据平台查询组用户
	 * 
	 * @param platform
	 * @return
	 */
	List<GroupUser> selectByPlatform(String platform);

}
