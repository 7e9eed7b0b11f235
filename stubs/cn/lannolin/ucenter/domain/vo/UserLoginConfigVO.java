// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserLoginConfigVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import java.util.List;
import java.util.Map;

/**
 * Settings of the login page and workbench.
 */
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

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public List<UserLoginDisplayVO> getLoginList() {
        return loginList;
    }

    public void setLoginList(List<UserLoginDisplayVO> loginList) {
        this.loginList = loginList;
    }

    public List<ForgetPasswordDisplayVO> getPasswordList() {
        return passwordList;
    }

    public void setPasswordList(List<ForgetPasswordDisplayVO> passwordList) {
        this.passwordList = passwordList;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public String getLeftBigImageUrl() {
        return leftBigImageUrl;
    }

    public void setLeftBigImageUrl(String leftBigImageUrl) {
        this.leftBigImageUrl = leftBigImageUrl;
    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    public void setLogoImageUrl(String logoImageUrl) {
        this.logoImageUrl = logoImageUrl;
    }

    public String getTitleImageUrl() {
        return titleImageUrl;
    }

    public void setTitleImageUrl(String titleImageUrl) {
        this.titleImageUrl = titleImageUrl;
    }

    public String getUserLogoImageUrl() {
        return userLogoImageUrl;
    }

    public void setUserLogoImageUrl(String userLogoImageUrl) {
        this.userLogoImageUrl = userLogoImageUrl;
    }

    public boolean isSwitchLanguage() {
        return switchLanguage;
    }

    public void setSwitchLanguage(boolean switchLanguage) {
        this.switchLanguage = switchLanguage;
    }

    public boolean isSwitchTheme() {
        return switchTheme;
    }

    public void setSwitchTheme(boolean switchTheme) {
        this.switchTheme = switchTheme;
    }

    public boolean isShareLink() {
        return shareLink;
    }

    public void setShareLink(boolean shareLink) {
        this.shareLink = shareLink;
    }

    public boolean isDisplaySchema() {
        return displaySchema;
    }

    public void setDisplaySchema(boolean displaySchema) {
        this.displaySchema = displaySchema;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public boolean isCustomUserOption() {
        return customUserOption;
    }

    public void setCustomUserOption(boolean customUserOption) {
        this.customUserOption = customUserOption;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getLoginUiType() {
        return loginUiType;
    }

    public void setLoginUiType(String loginUiType) {
        this.loginUiType = loginUiType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnableNotation() {
        return enableNotation;
    }

    public void setEnableNotation(boolean enableNotation) {
        this.enableNotation = enableNotation;
    }

    public Long getNotationInboundTime() {
        return notationInboundTime;
    }

    public void setNotationInboundTime(Long notationInboundTime) {
        this.notationInboundTime = notationInboundTime;
    }

    public Long getNotationOutboundTime() {
        return notationOutboundTime;
    }

    public void setNotationOutboundTime(Long notationOutboundTime) {
        this.notationOutboundTime = notationOutboundTime;
    }

    public String getNotationRegisterAddress() {
        return notationRegisterAddress;
    }

    public void setNotationRegisterAddress(String notationRegisterAddress) {
        this.notationRegisterAddress = notationRegisterAddress;
    }

    public String getPasswordValidatorStr() {
        return passwordValidatorStr;
    }

    public void setPasswordValidatorStr(String passwordValidatorStr) {
        this.passwordValidatorStr = passwordValidatorStr;
    }

    public String getLoginButtonStyle() {
        return loginButtonStyle;
    }

    public void setLoginButtonStyle(String loginButtonStyle) {
        this.loginButtonStyle = loginButtonStyle;
    }

    public String getLoginBackgroundImageUrl() {
        return loginBackgroundImageUrl;
    }

    public void setLoginBackgroundImageUrl(String loginBackgroundImageUrl) {
        this.loginBackgroundImageUrl = loginBackgroundImageUrl;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public void setProps(Map<String, Object> props) {
        this.props = props;
    }
}
