/*
 * Pairs a list of KV block settings with a list of AdSet entries. Lombok's builder calls the
 * package-private constructor, and the getters return the stored lists themselves.
 */
package com.cyrelix.ops.model.template.kvblock;

import com.cyrelix.ops.model.template.AdSet;

import java.util.List;

import lombok.Builder;

@Builder
public class KVBlockSet {

    /**
     * KV图表设置集合
     */
    List<KVBlockSetting> kvBlockSettingList;

    /**
     * 广告位SQL集合
     */
    List<AdSet> adSetList;

    /**
     * Both lists are kept by reference, with no copying and no null checks.
     */
    KVBlockSet(List<KVBlockSetting> kvBlockSettingList, List<AdSet> adSetList) {
        this.kvBlockSettingList = kvBlockSettingList;
        this.adSetList = adSetList;
    }

    public List<KVBlockSetting> getKvBlockSettingList() {
        return kvBlockSettingList;
    }

    public List<AdSet> getAdSetList() {
        return adSetList;
    }

    public void setKvBlockSettingList(List<KVBlockSetting> kvBlockSettingList) {
        this.kvBlockSettingList = kvBlockSettingList;
    }

    public void setAdSetList(List<AdSet> adSetList) {
        this.adSetList = adSetList;
    }
}
