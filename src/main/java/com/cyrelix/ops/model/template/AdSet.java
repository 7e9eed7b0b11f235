/*
 * Holds one named ad SQL entry; Lombok builds the builder, getters and setters around the
 * package-private constructor.
 */
package com.cyrelix.ops.model.template;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * 模版中的广告部分
 */
@Builder
@Getter
@Setter
public class AdSet {

    /**
     * 模版中的广告部分的名称
     */
    private String name;

    /**
     * 模版中的广告部分的SQL
     */
    private String adSql;

    AdSet(String name, String adSql) {
        this.name = name;
        this.adSql = adSql;
    }

}
