/*
 * MyBatis mapper that returns a BMenu list for a string bound as "sql" and a language value.
 */
package com.cyrelix.ucenter.mapper;

import com.cyrelix.ucenter.model.BMenu;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BMenuMapper {

    List<BMenu> getUserBMenuList(@Param("sql") String sql, @Param("language") String language);

}
