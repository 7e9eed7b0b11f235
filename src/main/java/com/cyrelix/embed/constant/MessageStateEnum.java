/*
 * Maps message sending states to one-character codes and back.
 */
package com.cyrelix.embed.constant;

public enum MessageStateEnum {
    NOT_SEND("1"),  //未发送
    SENDING("2"),   //发送中
    TIMEOUT("3"),    //超时
    FAIL("4"),      //全失败
    SUCCESS("5"),   //全成功
    PARTIAL_SUCCESS("6"),   //部分成功
    DUPLICATE("7");        //重复

    private String state;

    MessageStateEnum(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Scans values in declaration order, ignoring case; for example, "5" gives SUCCESS, while a
     * null or unknown code matches nothing and throws IllegalArgumentException.
     */
    public static MessageStateEnum parse(String state) {
        for(MessageStateEnum messageStateEnum:MessageStateEnum.values()) {
            if(messageStateEnum.getState().equalsIgnoreCase(state)) {
                return messageStateEnum;
            }
        }
        throw new IllegalArgumentException("state "+state+" is not supported");
    }
}
