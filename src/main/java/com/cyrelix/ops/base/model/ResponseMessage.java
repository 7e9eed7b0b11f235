/*
 * Its two factories build the answer body: ok sets status 200, message "success" and the result,
 * while error sets status 500 and the message and leaves result null.
 */
package com.cyrelix.ops.base.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the ops REST answers: status 200 with the result, or 500 with an error message.
 */
@Data
@NoArgsConstructor
public class ResponseMessage<T> {

    private int status;

    private String message;

    private T result;

    /**
     * Set when the object is constructed, so each answer carries its creation time in
     * milliseconds.
     */
    private long timestamp = System.currentTimeMillis();

    public static <T> ResponseMessage<T> ok(T result) {
        ResponseMessage<T> msg = new ResponseMessage<>();
        msg.setStatus(200);
        msg.setMessage("success");
        msg.setResult(result);
        return msg;
    }

    public static <T> ResponseMessage<T> ok() {
        return ok(null);
    }

    public static <T> ResponseMessage<T> error(String message) {
        ResponseMessage<T> msg = new ResponseMessage<>();
        msg.setStatus(500);
        msg.setMessage(message);
        return msg;
    }
}
