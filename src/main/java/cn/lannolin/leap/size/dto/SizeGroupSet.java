/*
 * Holds the settings for one size set in a size matrix: its label, style, number format, edit and
 * sum flags, formula and the SQL that fills its cells, with getters and setters generated by
 * Lombok. toClientSizeGroupSet returns a reduced copy of these settings, and the two fmt helpers
 * read the format string to choose percentage display and the number of decimal places.
 */
package cn.lannolin.leap.size.dto;

import com.cyrelix.nea.util.Tools;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class SizeGroupSet {

    @ApiModelProperty(value = "尺码套的名称，将显示在首行，当只有1个尺码套的时候，无需显示，尺码套名称需要和sum类型字段扩展属性的绑定")
    private String name;

    @ApiModelProperty(value = "尺码套所有列的显示样式，主要是背景色，如绿色或黄色进行辨识，尺码套边缘线框要考虑加粗进行区隔")
    private String css;

    @ApiModelProperty(value = "当前尺码套的单元格是否定义特殊样式，比如当前尺码套中，单元格小于6的都要显示红色。false 为默认值表示没有")
    private boolean cssColumn;

    @ApiModelProperty(value = "支持@@翻译，显示在界面上")
    private String desc;

    @ApiModelProperty(value = "显示样式，int 订量，money2 两位小数的金额挂羊角， r1表示 1位小数的百分比，诸如此类")
    private String fmt;

    @ApiModelProperty(value = "是否允许编辑")
    private boolean editable;

    @ApiModelProperty(value = "是否在集合的首列显示sum值")
    private boolean showSUM;

    @ApiModelProperty(value = "是否允许在首列的sum值上编辑，编辑后将触发 {cmd: \"SizeMatrixAllocate\", } 命令，立刻分解sum值到各个尺码，但不保存")
    private boolean editSUM;

    @ApiModelProperty(value = "是否显示对应的比例")
    private boolean showRatio;

    @ApiModelProperty(value = "类似这样{method: \"sum\", names:['qty','qty2']}")
    private JsonNode formula;

    @ApiModelProperty(value = "是否取计划尺码比例，将忽视dataSQLType和dataSQL")
    private boolean ratioPlan;
    @ApiModelProperty(value = "single 模式下，返回的sql 有个sz列名，会和尺码组的sz 列名对应，实现行转列，multiple 模式下有sz0,size1 这样的列名，表示在尺码列中的序号位置")
    private String dataSQLType;
    @ApiModelProperty(value = "sql 语句配置输出语句")
    private String dataSQL;

    @ApiModelProperty(value = "标记该尺码套是否会被隐藏")
    private Boolean hide;


    /**
     * Builds a new instance with every field copied except cssColumn, dataSQLType and dataSQL. The
     * SQL settings are therefore left out of the copy, and cssColumn falls back to false. The
     * formula field points to the same JsonNode object rather than a duplicate.
     */
    public SizeGroupSet toClientSizeGroupSet() {
        SizeGroupSet sgs = new SizeGroupSet();
        sgs.name = this.name;
        sgs.css = this.css;
        sgs.desc = this.desc;
        sgs.fmt = this.fmt;
        sgs.editable = this.editable;
        sgs.showSUM = this.showSUM;
        sgs.editSUM = this.editSUM;
        sgs.showRatio = this.showRatio;
        sgs.ratioPlan = this.ratioPlan;
        sgs.formula = this.formula;
        sgs.hide = this.hide;
        return sgs;
    }

    public boolean isHundredPercentageFmt() {
        return this.fmt != null && this.fmt.contains("hundred");
    }

    public int getFmtScale() {
        // Only the last character of fmt is used as the scale: "money2" passes "2" and "r1" passes
        // "1" to Tools.getInt together with 2, while a null fmt returns 2 directly.
        return this.fmt == null ? 2 : Tools.getInt(this.fmt.substring(this.fmt.length() - 1, this.fmt.length()), 2);
    }

}
