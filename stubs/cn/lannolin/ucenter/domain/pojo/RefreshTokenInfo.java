// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.RefreshTokenInfo, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import java.util.List;
import lombok.Data;

/**
 * State of a refresh token, cached under lifecycle:user:refresh:token:info:&lt;refreshToken&gt;.
 */
@Data
public class RefreshTokenInfo {

    private String refreshToken;
    private String currentToken;
    private int refreshCount;
    private List<String> oldTokenList;
}
