// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.LogEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * User-centre operations written to C_SYSLOG.SUBMODULE (module "用户中心").
 */
public enum LogEnum {

    LOGIN("登录");

    private final String method;

    LogEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
