package com.cyrelix.ucenter.handler;

import cn.lannolin.ucenter.domain.dto.UserPasswordDTO;

/**
 * Modifies a user's password in one of the ways of PasswordModifyEnum.
 */
public interface PasswordModifyHandler {

    /**
     * Modifies the password of the user the DTO leads to, in this handler's way.
     */
    void handle(UserPasswordDTO userPasswordDTO);
}
