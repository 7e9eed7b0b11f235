package cn.lannolin.leap.meta.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A database table or view as read from the data dictionary (or from the result columns of a SQL).
 */
@Getter
public class DBTable {
    private final String name;
    private final boolean view;
    /**
     * The final lists have no setters: the reader fills them in place through the getters.
     */
    private final List<DBColumn> columns = new ArrayList<>();
    private final List<DBIndex> indices = new ArrayList<>();

    public DBTable(String name, boolean isView) {
        this.name = name;
        this.view = isView;
    }
}
