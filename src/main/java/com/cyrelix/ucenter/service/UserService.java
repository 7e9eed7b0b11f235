package com.cyrelix.ucenter.service;

import cn.lannolin.ucenter.accessor.impl.LoginInfo;
import cn.lannolin.ucenter.accessor.impl.UserInfo;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.constant.UserScopeEnum;
import cn.lannolin.ucenter.domain.pojo.RefreshTokenInfo;
import cn.lannolin.ucenter.domain.pojo.TokenInfo;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.ucenter.model.Users;

import java.util.List;

/**
 * Handles user lookup, login and token generation, and caching of user, login, token and
 * refresh-token info. checkUserExist returns nothing, so it can only report a missing user by
 * throwing. putUserInfoCacheNotExist leaves an existing cached entry untouched, while
 * putUserInfoCache overwrites it. The phone and mail lookups return lists, so several users may
 * share one phone or mail, and the mail match ignores case.
 */
public interface UserService {

    /**
     * 修改密码
     * 
     * @param userId
     * @param password
     */
    void modifyPassword(Long userId, String password);

    /**
     * 根据用户名或邮箱或者手机号验证用户是否存在
     * 
     * @param name
     */
    void checkUserExist(String name);
    
    /**
     * 如果不存在缓存用户信息添加到缓存中
     * 
     * @param userInfo
     */
    void putUserInfoCacheNotExist(UserInfo userInfo);

    /**
     * 缓存用户信息
     * 
     * @param userInfo
     */
    void putUserInfoCache(UserInfo userInfo);

    /**
     * 根据用户名查询用户
     * 
     * @param name
     * @return
     */
    Users selectByName(String name);

    /**
     * 根据用户id查询用户
     * 
     * @param id
     * @return
     */
    Users selectByPrimaryKey(Long id);

    /**
     * 根据用户id构造用户信息
     * 
     * @param userId
     * @return
     */
    UserInfo generateUserInfo(Long userId);

    /**
     * 构造登录信息
     * 
     * @param name
     * @param userAgent
     * @return
     */
    LoginInfo generateLoginInfo(String name, UserAgent userAgent);

    /**
     * 生成用户登录信息
     * 
     * @param name
     * @param loginType 登录类型
     * @param userAgent
     * @return
     */
    UserLoginInfo generateUserLoginInfo(String name, LoginEnum loginType, UserAgent userAgent);

    /**
     * 生成刷新令牌信息
     * 
     * @param loginInfoId
     * @param userId
     * @return
     */
    RefreshTokenInfo generateRefreshTokenInfo(String loginInfoId, String userId);

    /**
     * 获取用户权限范围信息
     * 
     * @param name
     * @return
     */
    UserScopeEnum getUserScope(String name);

    /**
     * 获取所有用户信息
     * 
     * @return
     */
    List<Users> getAllUsers();

    /**
     * 更新用户信息
     * 
     * @param update
     * @return
     */
    int updateByPrimaryKeySelective(Users update);

    /**
     * 设置登录信息缓存
     * 
     * @param ticket
     * @param loginInfo
     */
    void putLoginInfoCache(String ticket, LoginInfo loginInfo);

    /**
     * 设置token缓存
     * 
     * @param tokenInfo
     */
    void putTokenInfoCache(TokenInfo tokenInfo);

    /**
     * 设置刷新token缓存
     * 
     * @param refreshTokenInfo
     */
    void putRefreshTokenInfoCache(RefreshTokenInfo refreshTokenInfo);

    /**
     * 根据手机号获取用户
     * 
     * @param phone
     * @return
     */
    List<Users> selectListByPhone(String phone);

    /**
     * 根据邮件获取用户
     * 
     * @param mail
     * @return
     */
    List<Users> selectListByMailIgnoreCase(String mail);

    /**
     * 获取所有用户
     * 
     * @return
     */
    List<Users> selectAll();

    /**
     * 根据登录方式生成用户名的提示
     * 
     * @param loginType
     * @return
     */
    String generateNameByLoginType(String loginType);
}
