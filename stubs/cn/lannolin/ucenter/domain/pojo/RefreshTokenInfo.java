// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.RefreshTokenInfo, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import java.util.List;

/**
 * State of a refresh token, cached under lifecycle:user:refresh:token:info:&lt;refreshToken&gt;.
 */
public class RefreshTokenInfo {

    private String refreshToken;
    private String currentToken;
    private int refreshCount;
    private List<String> oldTokenList;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getCurrentToken() {
        return currentToken;
    }

    public void setCurrentToken(String currentToken) {
        this.currentToken = currentToken;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public void setRefreshCount(int refreshCount) {
        this.refreshCount = refreshCount;
    }

    public List<String> getOldTokenList() {
        return oldTokenList;
    }

    public void setOldTokenList(List<String> oldTokenList) {
        this.oldTokenList = oldTokenList;
    }
}
