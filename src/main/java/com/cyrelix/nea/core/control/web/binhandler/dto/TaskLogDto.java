package com.cyrelix.nea.core.control.web.binhandler.dto;

import cn.hutool.core.date.DateUtil;

import com.cyrelix.nea.core.control.web.UserWebImpl;

import java.util.Date;

import lombok.Data;

@Data
public class TaskLogDto {

    private String ipcNo;
    private String ipcName;
    private Date startTime;
    private Date endTime;
    private String ipcType;
    private String status;
    private String tra;
    private String trs;
    private String table;
    private String command;
    private String schema;
    private UserWebImpl usr;

    // ipcNo = upper-cased name plus a millisecond timestamp
    public void generateIpcNo(String ipcName) {
        // Upper-casing comes before trimming; for " abc " the result is ABC_ followed by 17
        // digits, and two calls in the same millisecond give equal values.
        this.ipcNo = ipcName.toUpperCase().trim() + "_" + DateUtil.format(new Date(),"yyyyMMddHHmmssSSS");
    }
}
