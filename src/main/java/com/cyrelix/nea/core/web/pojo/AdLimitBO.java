/*
 * Mutable bean holding one limit entry's id, its group id and group name, and the limit value as
 * text.
 */
package com.cyrelix.nea.core.web.pojo;

public class AdLimitBO {

    /**
     * Primitive, so it reads 0 until set.
     */
    private long adLimitId;

    /**
     * Boxed Long, unlike adLimitId, so it can be null when no group is given.
     */
    private Long adLimitGroupid;

    private String limitGroupName;

    private String limitValue;

    public long getAdLimitId() {
        return adLimitId;
    }

    public void setAdLimitId(long adLimitId) {
        this.adLimitId = adLimitId;
    }

    public Long getAdLimitGroupid() {
        return adLimitGroupid;
    }

    public void setAdLimitGroupid(Long adLimitGroupid) {
        this.adLimitGroupid = adLimitGroupid;
    }

    public String getLimitGroupName() {
        return limitGroupName;
    }

    public void setLimitGroupName(String limitGroupName) {
        this.limitGroupName = limitGroupName;
    }

    public String getLimitValue() {
        return limitValue;
    }

    public void setLimitValue(String limitValue) {
        this.limitValue = limitValue;
    }

}
