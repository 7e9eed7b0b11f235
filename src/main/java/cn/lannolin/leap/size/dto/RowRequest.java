/*
 * Describes one requested row: its row key, its product and store ids, and a bag of extra values.
 * Value names are case-insensitive because every read and write lowercases the name.
 */
package cn.lannolin.leap.size.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求的行对象
 */
@Data
public class RowRequest {
    private static final Logger log = LoggerFactory.getLogger(RowRequest.class);

    @ApiModelProperty(value = "请求行的行关键字，通过业务尺码明细表扩展属性srdef#srkey定义构造", required = false)
    private String rowKey;
    @ApiModelProperty(value = "m_product.id", required = false)
    private Integer pdtId; //产品ID
    @ApiModelProperty(value = "c_store.id", required = false)
    private Integer storeId; //门店ID
    // 相关的信息，通过setValue写入的key全部是小写的
    private HashMap<String, Object> values = new HashMap<>();

    public String getStringValue(String name, String nullValue) {
        // The lookup name is lowercased too, so "PdtCode" and "pdtcode" read the same entry. A
        // null name throws here.
        Object o = values.get(name.toLowerCase());
        // Both a missing name and a stored null return nullValue.
        if (o == null) return nullValue;
        return o.toString();
    }

    public Object getValue(String name) {
        return values.get(name.toLowerCase());
    }

    public void setValue(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }


}
