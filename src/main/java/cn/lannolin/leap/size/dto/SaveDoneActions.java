/*
 * Holds three optional settings applied after a size matrix saves, as a Lombok data bean
 * documented for Swagger; unset booleans read false and an unset procedure name reads null.
 */
package cn.lannolin.leap.size.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(description = "尺码矩阵保存后的扩展动作配置")
public class SaveDoneActions {
    
    @ApiModelProperty(value = "存储过程，参数是当前order的id值", required = false)
    private String storedProedure;

    @ApiModelProperty(value = "将当前单据涉及的尺码比例缓存清除", required = false)
    private boolean clearSizeRatio;   

    @ApiModelProperty(value = "调用单据的am 处理方法，这是默认实现", required = false)
    private boolean masterAM;   
}
