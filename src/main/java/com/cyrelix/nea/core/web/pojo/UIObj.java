package com.cyrelix.nea.core.web.pojo;

import lombok.Data;

/**
 * 界面对象（旧格式，groupperm.uiobj 中的 JSON 数组的一项）：columnLinkStr 为空时 set 是过滤器的 XML，否则 value/desc 是选中的对象
 */
@Data
public class UIObj {

    private String columnLinkStr;

    /**
     * Read together with desc only when columnLinkStr is set.
     */
    private String value;

    private String desc;

    private String set;
}
