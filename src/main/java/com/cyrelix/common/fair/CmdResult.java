package com.cyrelix.common.fair;

import org.json.JSONObject;
import lombok.Getter;
import lombok.Setter;

/**
 * Result of a request handled outside the command path, printed as JSON by
 * {@link #getRestResult()}.
 */
@Getter
@Setter
public class CmdResult {

    /**
     * Shared instance for reading the success code; do not change it.
     */
    public static final CmdResult SUCCESS = new CmdResult();

    private int code;
    private String message;
    private Object object;

    public CmdResult() {
        // Code 0 with message "@complete@" is the success result.
        this.code = 0;
        this.message = "@complete@";
    }

    public CmdResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * @return {"code":..., "message":..., "result":object} ("result" only when an object is set)
     */
    public JSONObject getRestResult() {
        JSONObject jo = new JSONObject();
        jo.put("code", code);
        jo.put("message", message);
        // A null object leaves "result" out of the JSON instead of writing it as null.
        if (object != null) {
            jo.put("result", object);
        }
        return jo;
    }
}
