/*
 * Maps an XStream "filter" element onto five string fields named by their child element aliases,
 * with Lombok @Data generating the accessors.
 */
package com.cyrelix.embed.dao;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;

@Data
@XStreamAlias("filter")
public class PortalFilterXml {
    @XStreamAlias("desc")
    private String desc;

    @XStreamAlias("sql")
    private String sql;
    @XStreamAlias("expr")
    private String expr;

    @XStreamAlias("uiobj")
    private String uiobj;
    @XStreamAlias("uiobj2")
    private String uiobj2;
}
