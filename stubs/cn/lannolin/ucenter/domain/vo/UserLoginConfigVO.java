// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserLoginConfigVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * Settings of the login page and workbench.
 */
@Data
public class UserLoginConfigVO {

    private String copyright;
    private List<UserLoginDisplayVO> loginList;
    private List<ForgetPasswordDisplayVO> passwordList;
    private String backgroundImageUrl;
    private String leftBigImageUrl;
    private String logoImageUrl;
    private String titleImageUrl;
    private String userLogoImageUrl;
    private boolean switchLanguage;
    private boolean switchTheme;
    private boolean shareLink;
    private boolean displaySchema;
    private String menuType;
    private boolean customUserOption;
    private String loginUrl;
    private String loginUiType;
    private String title;
    private boolean enableNotation;
    private Long notationInboundTime;
    private Long notationOutboundTime;
    private String notationRegisterAddress;
    private String passwordValidatorStr;
    private String loginButtonStyle;
    private String loginBackgroundImageUrl;
    private Map<String, Object> props;
}
