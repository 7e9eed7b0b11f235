/*
 * Paged response for a notice group query, holding page details and that page's group entries
 * under fixed JSON names.
 */
package com.cyrelix.message.vo;

import com.cyrelix.message.pojo.PageInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class McNoticeGroupQueryVO {
    @JsonProperty("pageInfo")
    private PageInfo pageInfo;
    @JsonProperty("itemList")
    private List<McNoticeGroupVO> itemList;
}
