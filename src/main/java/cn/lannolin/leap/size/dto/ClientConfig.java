/*
 * Holds the size-matrix screen configuration that the server fills and the front end parses.
 * Lombok @Data generates accessors, equals, hashCode and toString for it and for the nested
 * SizeGroupDefine. Size groups come either from sgDefURL or as inline sgdef rows, each listing its
 * sizes by matrix column. SizeGroupDefine rows sort by orderNo, then by name.
 */
package cn.lannolin.leap.size.dto;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;

import lombok.Data;

import org.json.JSONObject;

@ApiModel(description = "客户端尺码矩阵界面的配置定义，前端解析")
@Data
public class ClientConfig {
    //单据编号，注意是table 对应的表，id 指定记录，取ak字段显示
    @ApiModelProperty(value = "单据编号，注意是table 对应的表，id 指定记录，取ak字段显示", required = true)
    private String docno;
    @ApiModelProperty(value = "强制指定分组字段，也可以设置为空数组，表示禁用分组功能，如果不定义，将使用系统默认的方式（读取item表的字段配置决定）", required = false)
    private ArrayList<ClientGroupColumn> groupColumns;
    //查询配置
    @ApiModelProperty(value = "当前用户选择的明细表（itemtable)的对应查询配置，默认取系统配置", required = true)
    private String qlc;
    /**
     * The transient modifier keeps this out of Java serialization, and Lombok leaves transient
     * fields out of the generated equals and hashCode.
     */
    @ApiModelProperty(value = "主表单对象的权限，和GetObjectPermission一致", required = false)
    private transient JSONObject masterObjPerm;
    @ApiModelProperty(value = "按钮区域，默认只有保存", required = false)
    private ArrayList<JsonNode> actions;
    @ApiModelProperty(value = "当显示单品详情的时候，取哪些商品字段进行展示，-1 即元数据默认列表对应的项", required = true)
    private String pdtQLC;
    @ApiModelProperty(value = "客户端支持的一些配置", required = true)
    private JsonNode props;
    @ApiModelProperty(value = "如果设置，系统将不会自动生成sizegroup 信息", required = false)
    private String sgDefURL;// for separate size group define setting or direct define
    @ApiModelProperty(value = "与sgdefurl 二选一提供", required = false)
    private ArrayList<SizeGroupDefine> sgdef;
    @ApiModelProperty(value = "尺码套，即一套尺码组，比如确认订量尺码套，参考尺码比例尺码套等", required = true)
    private ArrayList<SizeGroupSet> sgset;
    @ApiModelProperty(value = "配置中所有尺码套集合，即一套尺码组，比如确认订量尺码套，参考尺码比例尺码套等", required = false)
    private ArrayList<SizeGroupSet> confSgset;
    @ApiModelProperty(value = "末尾的图例提示，如果不设置，将默认没有图例", required = false)
    private ArrayList<Legend> legend;
    @ApiModelProperty(value = "js实现legend 扩展的function 的js文件的路径，客户端将去加载", required = false)
    private String legendFunctionPath;

    @Data
    public static class SizeGroupDefine implements Comparable<SizeGroupDefine> {
        @ApiModelProperty(value = "m_group.id", required = true)
        private int id;
        @ApiModelProperty(value = "在多尺码组行的顺序号", required = false)
        private Integer orderNo;
        @ApiModelProperty(value = "名称", required = true)
        private String name;
        @ApiModelProperty(value = "行级别的css 样式，主要是字体样式，如粗体或斜体进行辨识", required = false)
        private String css;
        /**
         * Each index is one matrix column, so a column with no size holds an empty string rather
         * than being dropped, which keeps the later sizes in their columns.
         */
        @ApiModelProperty(value = "有效尺码，系统基于当前系统级的尺码数据范围，定义好当前尺码组在矩阵上的列和显示名，如果指定列号没有对应尺码，应留空字符串", required = true)
        private ArrayList<String> sizes;

        /**
         * A null orderNo counts as Integer.MAX_VALUE, so unnumbered groups sort after numbered
         * ones: order 2 comes before null, and two nulls fall back to name order.
         */
        @Override
        public int compareTo(SizeGroupDefine o) {
            Integer thisOrder = this.orderNo == null ? Integer.MAX_VALUE : this.orderNo;
            Integer thatOrder = o.orderNo == null ? Integer.MAX_VALUE : o.orderNo;
            int val = thisOrder.compareTo(thatOrder);
            // Ties, including an explicit Integer.MAX_VALUE against a null, are settled by name,
            // which must then be non-null.
            if (val == 0) {
                val = this.name.compareTo(o.name);
            }
            return val;
        }
    }
}
