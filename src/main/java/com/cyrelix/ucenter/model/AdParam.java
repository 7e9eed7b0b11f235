package com.cyrelix.ucenter.model;

/**
 * A row of AD_PARAM: a named setting, value or else defaultvalue.
 */
public class AdParam {

    private Long id;
    private String name;
    private String value;
    private String defaultvalue;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }
}
