/*
 * Holds one size-ratio row: a record id plus values that are either keyed by size name or placed
 * by size position. It is read from and written to a JSON object whose "r" field is an object for
 * the keyed form or an array for the positional form. Two shared placeholder rows with id -1 stand
 * for the case where there is no ratio.
 */
package cn.lannolin.leap.size.dto;

import com.cyrelix.nea.util.NDSRuntimeException;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;

import lombok.Data;

import org.json.JSONArray;
import org.json.JSONObject;

@Data
public class RowRatio {
    public static final RowRatio NO_SIZE_RATIO_BY_SINGLE_COL = new RowRatio();
    public static final RowRatio NO_SIZE_RATIO_BY_MULTIPLE_COL = new RowRatio();

    // 无尺码比例时使用的占位记录，ID为负数
    static {
        NO_SIZE_RATIO_BY_SINGLE_COL.id = -1;
        NO_SIZE_RATIO_BY_SINGLE_COL.valuesMap = new HashMap<String, Float>();
        NO_SIZE_RATIO_BY_MULTIPLE_COL.id = -1;
        // The positional placeholder puts the whole share, 100, into a single slot, while the
        // keyed placeholder has no entries.
        NO_SIZE_RATIO_BY_MULTIPLE_COL.valuesArray = new float[]{100.0f};
    }

    @ApiModelProperty(value = "尺码比例表的记录ID值", required = true)
    int id;
    HashMap<String, Float> valuesMap; // 竖排模式使用Map
    float[] valuesArray; // 横排模式使用array

    public RowRatio() {}

    public RowRatio(JSONObject obj) {
        this.id = obj.getInt("id");
        Object r = obj.get("r");
        if (r instanceof JSONObject) {
            valuesMap = new HashMap<String, Float>();
            ((JSONObject) r).keySet().forEach(key -> valuesMap.put(key, ((JSONObject) r).optFloat(key, 0.0f)));
        } else if (r instanceof JSONArray) {
            JSONArray row = (JSONArray) r;
            valuesArray = new float[row.length()];
            for (int i = 0; i < row.length(); i++) {
                valuesArray[i] = row.optFloat(i, 0.0f);
            }
        } else {
            // Any "r" value that is neither a JSON object nor a JSON array, such as a plain
            // number, is rejected.
            throw new NDSRuntimeException("Unexpected type: " + r.toString());
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        jo.put("id", this.id);
        // valuesMap is checked first, so if both forms are set only the map is written. A row with
        // neither form writes an empty array.
        if (this.valuesMap != null) {
            jo.put("r", new JSONObject(this.valuesMap));
        } else if (this.valuesArray != null) {
            jo.put("r", new JSONArray(this.valuesArray));
        } else {
            jo.put("r", new JSONArray());
        }
        return jo;
    }

}
