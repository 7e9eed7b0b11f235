package com.cyrelix.ops.base.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One page of a list: the rows of the page and the total row count.
 */
@Data
@NoArgsConstructor
public class PagerResult<T> {

    private int pageIndex;

    private int pageSize;

    private int total;

    private List<T> data;

    public static <T> PagerResult<T> of(int total, List<T> data) {
        // pageIndex and pageSize stay 0; total counts all rows, while data holds only this page.
        PagerResult<T> result = new PagerResult<>();
        result.setTotal(total);
        result.setData(data);
        return result;
    }
}
