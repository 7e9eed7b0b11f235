/*
 * Holds what a page needs at start: search filter data and settings, the user's group names, the
 * auto-rename flag, button role settings and an OSS path, all set through the builder on the
 * constructor.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Data;

import java.util.List;
import java.util.Map;

@ApiModel(value = "页面配置，包含搜索项配置以及按钮权限")
@Data
public class PageInitSetting {

    @ApiModelProperty(value = "搜索项聚合数据")
    private List<Map<String, Object>> filterData;

    @ApiModelProperty(value = "搜索项配置")
    private Map<String, Object> filterSetting;

    @ApiModelProperty(value = "当前登录用户的安全用户组")
    private List<String> groupNames;

    @ApiModelProperty(value = "页面导入功能配置-单品上传是否使用自动重命名模式")
    private boolean autoRename = false;

    @ApiModelProperty(value = "按钮权限配置")
    private List<PageRoleSetting> pageRoleSettings;

    @ApiModelProperty(value = "oss地址")
    private String ossPath;

    @Builder
    PageInitSetting(List<Map<String, Object>> filterData, Map<String, Object> filterSetting, List<String> groupNames, boolean autoRename, List<PageRoleSetting> pageRoleSettings, String ossPath) {
        this.filterData = filterData;
        this.filterSetting = filterSetting;
        this.groupNames = groupNames;
        this.autoRename = autoRename;
        this.pageRoleSettings = pageRoleSettings;
        this.ossPath = ossPath;
    }
}
