package cn.lannolin.leap.meta.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * An index of a database table, with its columns in index order.
 */
@Data
public class DBIndex {
    private String name;
    private boolean unique;
    /**
     * Never null by default. findAK uses only unique indexes with exactly one column.
     */
    private List<String> columns = new ArrayList<>();
}
