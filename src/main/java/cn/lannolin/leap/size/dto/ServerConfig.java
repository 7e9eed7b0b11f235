/*
 * Describes one server-side size-matrix screen as a plain Lombok data bean, with generated
 * accessors, equality and toString, and a Swagger annotation on each property. Some properties
 * stay raw Jackson JsonNode trees, so their inner shape is left to whatever reads them. Nested
 * settings such as group columns, size-group sets, legends and save-done actions are typed beans.
 */
package cn.lannolin.leap.size.dto;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;

@Data
@ApiModel(description = "服务端尺码矩阵界面的配置定义，对应AD_SQL的某行")
public class ServerConfig {
    @ApiModelProperty(value="ad_sql.name, 系统初始化会自动配置" , required=false)
    private String name;

    @ApiModelProperty(value="尺码明细表对应的主表, 系统初始化会自动配置" , required=false)
    private String masterTable;

    @ApiModelProperty(value="当前尺码明细表", required=true)
    private String itemTable;

    @ApiModelProperty(value="当前明细表的qlc名称", required=true)
    private String qlc;

    /**
     * A null list and an empty list mean different things here: null falls back to grouping driven
     * by column settings, while empty turns grouping off, so callers must not turn one into the
     * other.
     */
    @ApiModelProperty(value="强制指定分组字段，也可以设置为空数组，表示禁用分组功能，如果不定义，将使用系统默认的方式（读取item表的字段配置决定）", required=false)
    private ArrayList<GroupColumn> groupColumns;

    /**
     * Being a primitive int, this reads 0 rather than null when never set, so an absent value
     * cannot be told apart from an explicit zero.
     */
    @ApiModelProperty(value="带分组条件后的过滤的行数(是指原始带尺码的查询，而非界面上的行数)超过指定的行数，需要提示用户缩小查询范围，系统默认100000", required=false)
    private int maxRecords;

    @ApiModelProperty(value="可定义标题行的单号提示，默认是取ak 字段", required=false)
    private String docnoSQL;

    @ApiModelProperty(value="在标题行的后缀，用于一个单据，多个尺码横排界面的标识，比如acme订单分门店尺码和办事处尺码两个界面", required=false)
    private String titleSuffix;

    @ApiModelProperty(value="统计行信息，将查询过滤条件传入此sql 来构造", required=false)
    private String summarySQL;

    @ApiModelProperty(value="按钮区域，默认只有保存", required=false)
    private ArrayList<JsonNode> actions;

    @ApiModelProperty(value="客户端支持的一些配置", required=true)
    private JsonNode props; 

    @ApiModelProperty(value="尺码横排的时候，行标识，通常是${storeid}_${pdtid}_${batchno}，数据中含下划线将出错", required=true)
    private ArrayList<String> rowKeyColumns;

    @ApiModelProperty(value="如果设置，系统将不会自动生成sizegroup 信息", required=false)
    private String sgDefURL;

    @ApiModelProperty(value="尺码套，即一套尺码组，比如确认订量尺码套，参考尺码比例尺码套等", required=false)
    private ArrayList<SizeGroupSet> sgset;

    @ApiModelProperty(value="末尾的图例提示，如果不设置，将默认没有图例", required=false)
    private ArrayList<Legend> legend;

    @ApiModelProperty(value="js实现legend 扩展的function 的js文件的路径，客户端将去加载", required=false)
    private String legendFunctionPath;
    
    @ApiModelProperty(value="默认的帮助文件语言，当界面的语言在帮助连接列表没有找到的时候，将默认此语言对应的帮助页面", required=false)
    private String defaultLang;

    /**
     * Looked up by locale; when the screen's locale has no entry, the defaultLang value above
     * picks the fallback page.
     */
    @ApiModelProperty(value="key: locale, value: url", required=false)
    private HashMap<String, String> helpURLs;

    @ApiModelProperty(value="定制的单元格级保存sql语句，对每个修改的单元格进行处理，需要考虑支持新增操作", required=false)
    private String saveCellSQL;

    @ApiModelProperty(value="在成功保存所有单元格后，需要执行哪些额外处理动作，默认是masterAM方法", required=false)
    private SaveDoneActions saveDoneActions;

    @ApiModelProperty(value="多层级汇总配置，如果字段值不为空，组装数据时需要加上不同层级的汇总信息", required=false)
    private String multiLevelSummaryConf;
}
