package com.cyrelix.ucenter.handler;

import com.cyrelix.ucenter.pojo.RefreshTokenResult;

/**
 * Issues the token that follows a token, by the strategy of lifecycle.user.token.refresh.strategy.
 */
public interface RefreshTokenHandler {

    /**
     * @return update true with a new token when one was issued; update false with the token to go
     *         on with (the token itself, or the one that already followed it) otherwise
     */
    RefreshTokenResult refresh(String token, String refreshToken);
}
