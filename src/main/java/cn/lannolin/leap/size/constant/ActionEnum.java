/*
 * Lists the action kinds a client config can ask the client to run, each tied to a lowercase text
 * value that toString returns and parseValue reads back.
 */
package cn.lannolin.leap.size.constant;

import com.cyrelix.nea.util.NDSRuntimeException;

public enum ActionEnum {
    //ClientConfig 的action 动态值,可以为js，url等指示客户端执行哪种动作
    js("js"), url("url"), sp("sp"), java("java");


    private String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Matching ignores case, so "JS" or "Url" still match; null or unknown text matches nothing
     * and throws NDSRuntimeException.
     */
    public static ActionEnum parseValue(String value) {
        ActionEnum[] arr = values();
        for (ActionEnum one : arr) {
            if (one.getValue().equalsIgnoreCase(value)) {
                return one;
            }
        }
        throw new NDSRuntimeException("Not a valid action type:" + value);
    }
}
