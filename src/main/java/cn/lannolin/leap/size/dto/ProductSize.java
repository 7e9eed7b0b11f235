/*
 * Holds one product's size group id, its size ids in insertion order, and the attribute-set
 * instance id for each size. addSize keeps both collections in step; adding the same size id twice
 * lists it twice but keeps only the last ASI id. getASIId throws for a size that was never added,
 * and toString renders the whole object as JSON.
 */
package cn.lannolin.leap.size.dto;

import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.util.NDSRuntimeException;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ProductSize {   
    private static final Logger log = LoggerFactory.getLogger(ProductSize.class);

@ApiModelProperty(value = "m_product.id", required = true)
    private int id;

@ApiModelProperty(value = "m_sizegroup.id", required = true)
    private int sizeGroupId;

@ApiModelProperty(value = "M_SIZE.ID", required = true)
    private ArrayList<Integer> sizes = new ArrayList<>();

@ApiModelProperty(value = "key: M_SIZE.ID, value: M_ATTRIBUTESETINTANCE.ID", required = true)
    private LinkedHashMap<Integer, Integer> asiIds = new LinkedHashMap<>();

    public int getASIId(int sizeId){
        var asi = asiIds.get(sizeId);
        if (asi == null )
            throw new NDSRuntimeException("Not find asi for size id=" + sizeId + " of product id=" + id);
        return asi;
    }
    public void addSize(int sizeId, int asiId) {
        sizes.add(sizeId);
        asiIds.put(sizeId, asiId);
    }
    public String getIdStr() {
        return String.valueOf(this.id);
    }

    @Override
    public String toString() {
      return JsonUtil.writeValueAsString(this);
    }

}
