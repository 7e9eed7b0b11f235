package com.cyrelix.ucenter.model;

/**
 * A row of B_LANGUAGE.
 */
public class BLanguage {

    private Long id;
    private String name;
    /** e.g. zh_CN */
    private String localeKey;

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

    public String getLocaleKey() {
        return localeKey;
    }

    public void setLocaleKey(String localeKey) {
        this.localeKey = localeKey;
    }
}
