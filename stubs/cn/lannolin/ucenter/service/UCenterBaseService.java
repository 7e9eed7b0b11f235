// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.service.UCenterBaseService, written from the callers.
package cn.lannolin.ucenter.service;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.domain.dto.UserLanguageDTO;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.domain.dto.UserPasswordDTO;
import cn.lannolin.ucenter.domain.pojo.UserAttr;
import cn.lannolin.ucenter.domain.vo.UserLanguageVO;

import java.util.List;

/**
 * User-centre services on the token of the current request.
 */
public interface UCenterBaseService {

    /**
     * @return the login of the current token; throws UserNotLoginException when there is none
     */
    UserLoginInfo getUserLoginInfo();

    /**
     * @return the login of the current token, null when there is none
     */
    UserLoginInfo getUserLoginInfoNoCheck();

    UserLoginInfo refreshToken(String token, String refreshToken);

    UserLoginInfo login(UserLoginDTO userLoginDTO);

    boolean logout();

    /**
     * Throws UserNotLoginException unless the current token is living.
     */
    void checkUserLoginInfo();

    boolean hasSubSystemPermission(String subSystem, String perm);

    boolean hasCategoryPermission(String category, String perm);

    boolean hasTablePermission(String tableName, String perm);

    boolean hasUrlPermission(String path, String perm);

    void removeAttribute(String key, String token);

    UserAttr getAttribute(String key, String token);

    void putAttribute(String key, String value, String token);

    void modifyPassword(UserPasswordDTO userPasswordDTO);

    boolean checkUserExist(String name);

    List<UserLanguageVO> getLanguageList();

    void switchLanguage(UserLanguageDTO userLanguageDTO);

    /**
     * @return the living tokens of the token's user, pc ones first
     */
    List<String> getOnlineList(String token);

    /**
     * @return the login made by a scanned WeChat QR code of the given sign, null until it is scanned
     */
    UserLoginInfo checkLogin(String type, String sign);
}
