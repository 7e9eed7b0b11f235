/*
 * MyBatis mapper for Users with primary-key CRUD, lookups by name, mail and phone, and bulk reads.
 * Several single-object lookups have List twins; because MyBatis fails a single-result method when
 * more than one row comes back, the List forms are the ones that can expose duplicate matches.
 * updateNeedResetPwd returns a Long rather than the int used by the other writes.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.Users;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UsersMapper {
    int deleteByPrimaryKey(Long id);

    int insert(Users record);

    int insertSelective(Users record);

    Users selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(Users record);

    int updateByPrimaryKey(Users record);

    Users selectByNameOrPhoneOrMail(String loginName);

    Users selectByName(@Param("name")String username);

    List<Users> selectListByNameIgnoreCase(@Param("name")String username);

    Users selectByMailIgnoreCase(@Param("mail")String mail);

    List<Users>  selectListByMailIgnoreCase(@Param("mail")String mail);

    Users selectByPhone(@Param("phone")String phone);

    List<Users> selectListByPhone(@Param("phone")String phone);

    List<Users> getAllUsers();

    List<Users> selectPwdExpireUser(@Param("expire")long expire);

    Long updateNeedResetPwd(@Param("id")Long id);

    List<Users> selectAll();
}
