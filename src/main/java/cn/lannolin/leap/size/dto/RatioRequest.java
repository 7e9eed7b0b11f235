/*
 * Carries the parameters of a size-ratio request: which item table rows to resolve, given either
 * as an explicit set of srKey strings or as a filter from which the service builds that set, plus
 * how long the resulting ratios stay cached.
 */
package cn.lannolin.leap.size.dto;

import com.cyrelix.nea.core.query.Expression;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashSet;
import java.util.UUID;

import lombok.Data;

@Data
public class RatioRequest {
    // 默认的相关比例记录redis多长时间
    public static final int DEFAULT_CACHE_HOURS = 24;

    @ApiModelProperty(value = "请求的唯一标识", required = true)
    private String requestId;
    @ApiModelProperty(value = "尺码明细表", required = true)
    private String itemTable;
    @ApiModelProperty(value = "主表，主要是为了帮助形成对item 表记录的过滤条件，当直接提供srKeys的时候，可以忽略不计", required = false)
    private String masterTable;
    @ApiModelProperty(value = "主表记录ID，如果为空或负数，将忽略不计", required = false)
    private Integer objectId;
    @ApiModelProperty(value = "在完整请求尺码比例的时候，使用此过滤方式，将由服务方来完成srKey列表的构建", required = false)
    private Expression itemTableFilter;
    @ApiModelProperty(value = "需要定位的明细行的srkey值，取itemtable表扩展属性#srmap#skey 定义对应的行拼接结果，例如$pdtid_$storeid，" +
            "对应的就是 12_343 这样的输入项", required = false)
    private HashSet<String> srKeys;
    @ApiModelProperty(value = "相关比例记录redis多长时间，默认24小时", required = false)
    private Integer cacheHours;

    public void initRequestId() {
        // Builds a 32-character uppercase hex id by removing the four hyphens from the
        // 36-character string form of a random UUID.
        this.requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
