/*
 * Collects the size ratios found for request keys and turns them into JSON. Each addSizeRatio call
 * maps one srKey to a ratio row id and stores that row's values once per id, either as an array or
 * as a map, depending on the row type. toJSONObject then writes the key map and only the value
 * collection that matches rowType.
 */
package cn.lannolin.leap.size.dto;

import cn.lannolin.leap.size.constant.RowTypeEnum;

import com.cyrelix.nea.util.NDSRuntimeException;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;

import lombok.Data;

import org.json.JSONObject;

@Data
public class RatioResponse {

    @ApiModelProperty(value = "请求的唯一标识", required = true)
    private String requestId;

    @ApiModelProperty(value = "返回的是数组还是Map", required = true)
    private RowTypeEnum rowType;

    @ApiModelProperty(value = "key: srKey 取itemtable表扩展属性#srmap#skey 定义对应的行拼接结果, value: ratioKey 即尺码比例表的ID（row模式下是最小尺码对应行记录的ID值）", required = true)
    private HashMap<String, Integer> ratioKeys = new HashMap();

    @ApiModelProperty(value = "key: ratioKey即尺码比例表的ID, value: 尺码比例在对应的尺码位上的值, 尺码比例横排模式", required = true)
    private HashMap<Integer, float[]> ratioValuesOfArray = new HashMap();

    @ApiModelProperty(value = "key: ratioKey即尺码比例表的ID, value: 尺码比例在对应的尺码位上的值, 尺码比例竖排模式", required = true)
    private HashMap<Integer, HashMap<String, Float>> ratioValuesOfMap = new HashMap();

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("requestId", this.requestId).
                put("rowType", this.rowType.getValue()).
                put("ratioKeys", this.ratioKeys);
        // Only one of the two value collections goes into the JSON. rowType must be set before
        // this call, because a null rowType makes the getValue call above throw.
        if (this.rowType == RowTypeEnum.MultiplSizeColumns) {
            obj.put("ratioValuesOfArray", this.ratioValuesOfArray);
        } else {
            obj.put("ratioValuesOfMap", this.ratioValuesOfMap);
        }

        return obj;
    }

    public void addSizeRatio(String srKey, RowRatio row, RowTypeEnum typeEnum) {
        // A repeated srKey replaces its earlier id. Several srKeys can share one id, for example
        // two stores using ratio row 7, so the values for that id are stored only once.
        ratioKeys.put(srKey, row.getId());
        if (RowTypeEnum.MultiplSizeColumns == typeEnum) {
            // The first row stored for an id wins, and later rows with the same id do not replace
            // its values.
            if (!ratioValuesOfArray.containsKey(row.getId())) {
                ratioValuesOfArray.put(row.getId(), row.getValuesArray());
            }
        } else if (RowTypeEnum.SingleSizeColumn == typeEnum) {
            if (!ratioValuesOfMap.containsKey(row.getId())) {
                ratioValuesOfMap.put(row.getId(), row.getValuesMap());
            }
        } else {
            // Any other row type is rejected, but the srKey has already been written to ratioKeys
            // above.
            throw new NDSRuntimeException("Unknown type: " + typeEnum.getValue());
        }
    }
}
