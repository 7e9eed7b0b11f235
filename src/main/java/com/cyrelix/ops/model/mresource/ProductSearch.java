/*
 * Paging request with search conditions. The no-args constructor gives page 0 of 100 rows and an
 * empty list, while the builder leaves 0 and null.
 */
package com.cyrelix.ops.model.mresource;

import com.cyrelix.ops.model.adsearch.SearchParam;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProductSearch {

    private int pageSize = 100;

    private int pageIndex = 0;

    List<SearchParam> searchParams = new ArrayList<SearchParam>();
}
