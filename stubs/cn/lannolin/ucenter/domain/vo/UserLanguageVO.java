// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserLanguageVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * A language the user may switch to; flag marks the user's current one.
 */
@Data
public class UserLanguageVO {

    private Long id;
    private String name;
    private String localeKey;
    private boolean flag;
}
