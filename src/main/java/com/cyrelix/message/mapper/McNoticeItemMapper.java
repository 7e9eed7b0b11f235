/*
 * MyBatis mapper for notice items. It covers primary-key CRUD, recent items across a list of group
 * ids, and filtered paging within one group. It also finds a user's item by message id and group,
 * and gives a user's unread count and last modification time.
 */
package com.cyrelix.message.mapper;

import com.cyrelix.message.dto.McNoticeItemQueryDTO;
import com.cyrelix.message.model.McNoticeItem;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface McNoticeItemMapper {

    int deleteByPrimaryKey(Long id);

    int insert(McNoticeItem record);

    int insertSelective(McNoticeItem record);

    McNoticeItem selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(McNoticeItem record);

    int updateByPrimaryKey(McNoticeItem record);

    List<McNoticeItem> selectRecentItem(@Param("groupIdList") List<Long> groupIdList);

    /**
     * Count counterpart of selectByFilter for the same group and filter, giving the total behind a
     * page.
     */
    Long selectCountByFilter(@Param("groupId") Long groupId, @Param("mcNoticeItemQueryDTO") McNoticeItemQueryDTO mcNoticeItemQueryDTO);

    List<McNoticeItem> selectByFilter(@Param("groupId") Long groupId, @Param("mcNoticeItemQueryDTO") McNoticeItemQueryDTO mcNoticeItemQueryDTO);

    McNoticeItem selectByUserIdAndMessageId(@Param("userId") Long userId, @Param("messageId") String messageId, @Param("group") String group);

    Long selectUnreadCount(@Param("userId") Long userId);

    /**
     * Feeds the last-modified value reported alongside the unread count.
     */
    Date selectLastModifiedTime(Long userId);
}
