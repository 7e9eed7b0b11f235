/*
 * MyBatis mapper for BLanguage with two insert forms, a full list through selectAll and a
 * single-row lookup by id.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.BLanguage;

import java.util.List;

public interface BLanguageMapper {

    int insert(BLanguage record);

    int insertSelective(BLanguage record);

    List<BLanguage> selectAll();

    BLanguage selectByPrimaryKey(Long id);
}
