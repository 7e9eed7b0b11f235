package com.cyrelix.ucenter.model;

import lombok.Data;

/**
 * A row of AD_PARAM: a named setting, value or else defaultvalue.
 */
@Data
public class AdParam {

    private Long id;
    private String name;
    /**
     * When set, it is read in place of defaultvalue.
     */
    private String value;
    private String defaultvalue;
}
