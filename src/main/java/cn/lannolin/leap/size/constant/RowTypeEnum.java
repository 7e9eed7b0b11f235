/*
 * Maps the two row layouts, one size column or several, to the text values single and multiple,
 * which toString gives out and parseValue reads back.
 */
package cn.lannolin.leap.size.constant;

import com.cyrelix.nea.util.NDSRuntimeException;

public enum RowTypeEnum {
    SingleSizeColumn("single"), MultiplSizeColumns("multiple");

    private String value;

    RowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String toString() {
        return this.value;
    }

    /**
     * Case is ignored, so "MULTIPLE" gives MultiplSizeColumns; null or any other text throws
     * NDSRuntimeException.
     */
    public static RowTypeEnum parseValue(String value) {
        RowTypeEnum[] arr = values();
        for (RowTypeEnum one : arr) {
            if (one.getValue().equalsIgnoreCase(value)) {
                return one;
            }
        }
        throw new NDSRuntimeException("Not a valid type:" + value);
    }
}
