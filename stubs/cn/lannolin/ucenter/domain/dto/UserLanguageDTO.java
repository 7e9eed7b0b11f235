// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.UserLanguageDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

/**
 * Language switch request.
 */
public class UserLanguageDTO {

    /** B_LANGUAGE id */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
