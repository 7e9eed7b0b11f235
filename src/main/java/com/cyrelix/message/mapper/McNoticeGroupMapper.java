/*
 * MyBatis mapper for notice groups. It offers primary-key CRUD, user-scoped lookups by group name,
 * and filtered, paged queries whose list and count methods take the same user id and filter.
 */
package com.cyrelix.message.mapper;

import com.cyrelix.message.dto.McNoticeGroupQueryDTO;
import com.cyrelix.message.model.McNoticeGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface McNoticeGroupMapper {

    int deleteByPrimaryKey(Long id);

    int insert(McNoticeGroup record);

    int insertSelective(McNoticeGroup record);

    McNoticeGroup selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(McNoticeGroup record);

    int updateByPrimaryKey(McNoticeGroup record);

    /**
     * Returns every matching row as a list, while selectByGroup below takes the same two keys and
     * returns a single group.
     */
    List<McNoticeGroup> selectByGroupAndUserId(@Param("group") String group, @Param("userId") Long userId);

    void mergeUNoticeGroup(@Param("mcNoticeGroup")List<McNoticeGroup> mcNoticeGroupList);

    List<McNoticeGroup> selectByFilter(@Param("userId") Long userId, @Param("mcNoticeGroupQueryDTO") McNoticeGroupQueryDTO mcNoticeGroupQueryDTO);

    /**
     * Count counterpart of selectByFilter, giving the total behind a page.
     */
    Long selectCountByFilter(@Param("userId") Long userId, @Param("mcNoticeGroupQueryDTO") McNoticeGroupQueryDTO mcNoticeGroupQueryDTO);

    McNoticeGroup selectByGroup(@Param("userId") Long userId, @Param("group") String group);
}
