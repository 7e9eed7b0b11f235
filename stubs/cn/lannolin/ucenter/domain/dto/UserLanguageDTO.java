// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.UserLanguageDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

import lombok.Data;

/**
 * Language switch request.
 */
@Data
public class UserLanguageDTO {

    /** B_LANGUAGE id */
    private Long id;
}
