/*
 * Lombok @Data generates accessors; for the boolean check the getter is isCheck.
 */
package com.cyrelix.nea.core.web.pojo;

import java.util.List;
import lombok.Data;

/**
 * 界面对象
 *
 * 选中的对象：值与其描述，两个列表一一对应
 */
@Data
public class UIObj2ofObject {

    private List<String> valueList;

    private List<String> descList;

    private boolean check;
}
