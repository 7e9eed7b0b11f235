// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserScriptsConfigVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

/**
 * User scripts to inject in the client.
 */
public class UserScriptsConfigVO {

    private boolean enable;
    private String scripts;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getScripts() {
        return scripts;
    }

    public void setScripts(String scripts) {
        this.scripts = scripts;
    }
}
