// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.UserNotationDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

/**
 * The login a notation is about.
 */
public class UserNotationDTO {

    private Long userId;
    private Long loginId;
    private String token;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
