/*
 * Holds one size group: its sizes in order, a map from size id to list position, and the widest
 * column offset among them. addSize keeps sizeIdx and maxSizeIndex in step with sizes. Output
 * columns are each size's matrixCol minus the first size's matrixCol. toEditableRow and
 * availableSizes therefore build arrays of length maxSizeIndex + 1 and look up a product's size
 * ids through getSizeIndex. toSizeGroupDefine and toSizeArray follow list positions instead.
 */
package cn.lannolin.leap.size.dto;

import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.util.NDSRuntimeException;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MSizeGroup {
    private static final Logger log = LoggerFactory.getLogger(MSizeGroup.class);

    @ApiModelProperty(value = "Id", required = true)
    private int id;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "在多尺码组行的顺序号", required = false)
    private Integer orderNo; // for 尺码组列表中的顺序

    @ApiModelProperty(value = "备注, 用做客户端尺码组对应行头的css样式", required = false)
    private String description;

    @ApiModelProperty(value = "尺码按顺序", required = true)
    private ArrayList<MSize> sizes = new ArrayList<>();

    @ApiModelProperty(value = "key: m_size.id,  value: sizeid在 sizes 中的索引位置，从0开始", required = false)
    private LinkedHashMap<Integer, Integer> sizeIdx = new LinkedHashMap<>();

    @ApiModelProperty(value = "最大的尺码列号, 从0计数", required = true)
    private int maxSizeIndex = 0;

    public void addSize(MSize size) {
        sizes.add(size);
        sizeIdx.put(size.getId(), sizes.size()-1);

        // Offsets are measured from the first added size; a first matrixCol of 3 and this size's 7
        // give maxSizeIndex 4, meaning five columns.
        if (size.getMatrixCol() - sizes.get(0).getMatrixCol() > maxSizeIndex) {
            maxSizeIndex = size.getMatrixCol() - sizes.get(0).getMatrixCol();
        }
    }

    public ClientConfig.SizeGroupDefine toSizeGroupDefine(){
        var def = new ClientConfig.SizeGroupDefine();
        def.setId(this.id);
        def.setName(this.name);
        def.setOrderNo(this.orderNo);
        def.setCss(this.description);

        var ds = new ArrayList<String>();
        for(MSize size : sizes) {
            if (size == null) {
                // A null entry becomes an empty string so the name list keeps the same positions
                // as sizes.
                ds.add("");
            } else {
                ds.add(size.getValue());
            }
        }
        def.setSizes(ds);
        return def;
    }

    public JSONArray toEditableRow(ProductSize pdtSize, Object defaultValue) {
        JSONArray ja = new JSONArray();
        // Every column starts as JSON null; only the columns of sizes the product has receive
        // defaultValue.
        for (int idx=0; idx<=maxSizeIndex; idx++) {
            ja.put(idx, JSONObject.NULL);  // 填充矩阵
        }
        pdtSize.getSizes().forEach(sizeId -> {
            int sizeIndex = getSizeIndex(sizeId);
            if (sizes.get(sizeIndex) == null) {
                log.debug("矩阵不满足强制顺序要求");
                log.debug(JsonUtil.writeValueAsString(pdtSize));
                log.debug(JsonUtil.writeValueAsString(this));
                throw new NullPointerException();

            }else {
                int i = sizes.get(sizeIndex).getMatrixCol() - sizes.get(0).getMatrixCol();
                ja.put(i, defaultValue);
            }
        });
        return ja;
    }

    public int[] availableSizes(ProductSize pdtSize) {
        var ret = new int[maxSizeIndex + 1];
        // Sets 1 at each product size's column offset, and all other columns stay 0.
        pdtSize.getSizes().forEach(sizeId -> ret[sizes.get(getSizeIndex(sizeId)).getMatrixCol() - sizes.get(0).getMatrixCol()] = 1);
        return ret;
    }

    public int getSizeIndex(int sizeId) {
        var idx = sizeIdx.get(sizeId);
        if (idx == null) {
            // An unknown id is logged together with the whole group and then fails instead of
            // returning a position.
            log.error("Not found size id={} in size group : {}, try clear size group cache first", sizeId, JsonUtil.writeValueAsString(this));
            throw new NDSRuntimeException("Not found size id=" + sizeId +  " in size group : " + name + ", try clear size group cache first");
        }
        return idx;
    }

    /**
     * 按尺码组将sizevalues相对应的值映射到array上
     */
    public float[] toSizeArray(HashMap<String, Float> sizeValues) {
        // Indexed by list position rather than matrix column; lookup is by the exact size value
        // string, and a missing value becomes 0.
        float[] array = new float[this.sizes.size()];
        for(int i=0; i<array.length; i++) {
            var key =this.sizes.get(i).getValue();
            //TODO: 大小写变换
            var value = sizeValues.get(key);
            array[i] = (value == null ? 0 : value.floatValue());
        }
        return array;
    }
}
