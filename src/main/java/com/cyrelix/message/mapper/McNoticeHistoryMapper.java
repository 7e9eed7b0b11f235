/*
 * MyBatis mapper giving notice history records primary-key insert, select, update and delete, plus
 * selective insert and update variants.
 */
package com.cyrelix.message.mapper;

import com.cyrelix.message.model.McNoticeHistory;

public interface McNoticeHistoryMapper {

    int deleteByPrimaryKey(Long id);

    int insert(McNoticeHistory record);

    int insertSelective(McNoticeHistory record);

    McNoticeHistory selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(McNoticeHistory record);

    int updateByPrimaryKey(McNoticeHistory record);
}
