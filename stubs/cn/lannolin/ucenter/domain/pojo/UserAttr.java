// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.UserAttr, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

/**
 * Value of one attribute of a login.
 */
public class UserAttr {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
