package com.cyrelix.ucenter.model;

import lombok.Data;

/**
 * A row of B_LANGUAGE.
 */
@Data
public class BLanguage {

    private Long id;
    private String name;
    /** e.g. zh_CN */
    private String localeKey;
}
