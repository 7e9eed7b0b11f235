// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.ForgetPasswordDisplayVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

/**
 * A way to modify a forgotten password offered on the login page.
 */
public class ForgetPasswordDisplayVO {

    /** see PasswordModifyEnum */
    private String type;
    private Integer length;
    private Integer timeout;
    private String tips;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }
}
