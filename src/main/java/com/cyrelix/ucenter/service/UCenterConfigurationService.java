/*
 * Contract for the configuration data a user-center front end needs. It covers menus filtered by a
 * menu type and login settings chosen per platform. It also covers a public key and the issuing of
 * image, SMS and mail captchas, where phone and mail captchas also take a platform. The remaining
 * methods return a WeChat QR code and the Tampermonkey script settings. Each call returns a view
 * object or string directly, so callers depend only on these types and not on how they are
 * produced.
 */
package com.cyrelix.ucenter.service;

import cn.lannolin.ucenter.domain.vo.UserImageCaptchaVO;
import cn.lannolin.ucenter.domain.vo.UserLoginConfigVO;
import cn.lannolin.ucenter.domain.vo.UserMailCaptchaVO;
import cn.lannolin.ucenter.domain.vo.UserMenuVO;
import cn.lannolin.ucenter.domain.vo.UserPhoneCaptchaVO;
import cn.lannolin.ucenter.domain.vo.UserQrCodeVO;
import cn.lannolin.ucenter.domain.vo.UserScriptsConfigVO;

import java.util.List;

public interface UCenterConfigurationService {

    /**
     * 获取用户菜单
     * 
     * @param menuType
     * @return
     */
    List<UserMenuVO> getUserMenu(String menuType);

    /**
     * 获取用户登录配置信息
     * 
     * @return
     */
    UserLoginConfigVO getLoginConfig(String platform);

    /**
     * 获取公钥匙
     * 
     * @return
     */
    String getPubKey();

    /**
     * 获取图片验证码
     * 
     * @return
     */
    UserImageCaptchaVO getImageCaptcha();

    /**
     * 获取手机短信验证码
     * 
     * @return
     */
    UserPhoneCaptchaVO getPhoneCaptcha(String platform, String phone);

    /**
     * 获取邮件验证码
     * 
     * @return
     */
    UserMailCaptchaVO getMailCaptcha(String platform, String mail);

    /**
     * 获取微信二维码
     * 
     * @return
     */
    UserQrCodeVO getWechatQrCode();

    /**
     * 获取Tampermonkey脚本配置
     * 
     * @return
     */
    UserScriptsConfigVO getTampermonkey();
}
