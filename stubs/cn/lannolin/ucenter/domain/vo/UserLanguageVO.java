// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserLanguageVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

/**
 * A language the user may switch to; flag marks the user's current one.
 */
public class UserLanguageVO {

    private Long id;
    private String name;
    private String localeKey;
    private boolean flag;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocaleKey() {
        return localeKey;
    }

    public void setLocaleKey(String localeKey) {
        this.localeKey = localeKey;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
