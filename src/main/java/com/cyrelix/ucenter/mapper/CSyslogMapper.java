/*
 * MyBatis mapper for CSyslog rows; SAMLController writes its login success and failure entries
 * through insertSelective.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.CSyslog;

public interface CSyslogMapper {
    int deleteByPrimaryKey(Long id);

    int insert(CSyslog record);

    int insertSelective(CSyslog record);

    CSyslog selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(CSyslog record);

    int updateByPrimaryKey(CSyslog record);
}
