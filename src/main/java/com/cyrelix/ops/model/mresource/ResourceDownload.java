/*
 * Download request holding object paths and a page size of 100, which only the no-args constructor
 * sets and the builder does not.
 */
package com.cyrelix.ops.model.mresource;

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
public class ResourceDownload {

    private int pageSize = 100;


    List<String> pathList = new ArrayList<String>();
}
