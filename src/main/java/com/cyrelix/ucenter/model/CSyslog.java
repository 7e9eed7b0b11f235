/*
 * Plain Lombok data holder for one syslog row, with accessors, equals, hashCode and toString
 * generated by @Data.
 */
package com.cyrelix.ucenter.model;

import java.util.Date;
import lombok.Data;

/**
 * A row of C_SYSLOG.
 */
@Data
public class CSyslog {

    private Long id;
    private Long adClientId;
    private String module;
    private String submodule;
    private String operator;
    private String remoteHost;
    private String message;
    private Date creationdate;
}
