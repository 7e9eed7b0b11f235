/*
 * Holds one ad_sql row and reads its value text as JSON in several shapes: a fresh JSONObject,
 * typed lookups by key with a default, or a typed list from a JSON array. A blank value counts as
 * an empty object or array, and malformed JSON is turned into a BusinessException that names the
 * record. Keyed lookups parse once and cache the object in jsonValue, so a later setValue does not
 * change what they return until jsonValue is set back to null. A nested enum classifies text by
 * its first character, and a builder mirrors the all-arguments constructor.
 */
package com.cyrelix.ops.model.ad;

import com.cyrelix.common.enums.StatusCodeEnum;
import com.cyrelix.common.exception.BusinessException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ApiModel(description = "ad_sql参数获取")
public class AdSql {
    private Long id;

    private Long adClientId;

    private Long adOrgId;

    private String type1;

    private String type2;

    private String type3;

    private Long ownerid;

    private Date creationdate;

    private Long modifierid;

    private Date modifieddate;

    private String isactive;

    private String ptype;

    @ApiModelProperty("ad_sql名字")
    private String name;

    /**
     * Raw text that every JSON reader in this class parses; null, empty and whitespace-only text
     * are all treated as blank.
     */
    @ApiModelProperty("ad_sql内容")
    private String value;

    @ApiModelProperty("ad_sql参数")
    private String params;

    @ApiModelProperty("ad_sql描述")
    private String description;
    /**
     * Only the setter, the constructor and the builder assign this; nothing here derives it from
     * value, so callers must set it themselves, for example with AdSqlType.checkType(value).
     */
    @ApiModelProperty("ad_sql类型")
    private AdSqlType adSqlType;

    /**
     * Cache for the keyed getters: null means not parsed yet. If the constructor or builder
     * presets it, value is never parsed for keyed lookups and the preset object answers them
     * instead.
     */
    @ApiModelProperty("jsonObject类型的adSql值")
    private JSONObject jsonValue=null;

    /**
     * 返回json
     * @return
     */
    public JSONObject getJSONObjectValue(){
        JSONObject result = null;
        try {
            // Parses on every call and never reads or fills jsonValue, so each caller gets its own
            // object; a value of "   " yields an empty {} rather than an error.
            result = StringUtils.isBlank(value)?new JSONObject():JSONObject.parseObject(value);
        }catch (JSONException e){
            throw new BusinessException(StatusCodeEnum.AUTO_DISAPPEAR_PROMPT,"adSql "+this.name+" 格式错误,请检查");
        }
        return result;
    }

    /**
     * 返回默认值
     * @param key
     * @param defaultValue
     * @return
     */
    public Object getObjectValue(String key,Object defaultValue){
        // The first keyed lookup fills the cache; every later one reuses it, so value edits made
        // after that are not seen.
        if(jsonValue==null) {
            try {
                jsonValue =  StringUtils.isBlank(value)?new JSONObject():JSONObject.parseObject(value);
            }catch (JSONException e){
                throw new BusinessException(StatusCodeEnum.AUTO_DISAPPEAR_PROMPT,"adSql "+this.name+" 格式错误,请检查");
            }
        }
        // Under the Map getOrDefault contract the default is returned only when the key is absent;
        // a key present with JSON null yields null, not the default.
        return jsonValue.getOrDefault(key,defaultValue);
    }

    /**
     * 返回string
     * @param key
     * @param defaultValue
     * @return
     */
    public String getStringValue(String key,String defaultValue){
        // The raw value or default goes through fastjson's cast, so {"limit":5} with key limit
        // returns "5", and a null default with a missing key returns null.
        return TypeUtils.castToString(getObjectValue(key, defaultValue));
    }

    /**
     * 返回integer
     * @param key
     * @param defaultValue
     * @return
     */
    public Integer getIntegerValue(String key,Integer defaultValue){
        // A numeric string is converted as well, so {"size":"12"} with key size returns 12; a
        // missing key returns the default after the same cast.
        return TypeUtils.castToInt(getObjectValue(key, defaultValue));
    }
    /**
     * 返回Boolean
     * @param key
     * @param defaultValue
     * @return
     */
    public Boolean getBooleanValue(String key,Boolean defaultValue){
        // The default passes through the same cast as a found value, so a null default with a
        // missing key returns null rather than false.
        return TypeUtils.castToBoolean(getObjectValue(key, defaultValue));
    }

    /**
     * 返回JSONArray
     * @return
     */
    public List getListValue() {
        // Elements keep whatever type fastjson parsed them into, since the target class is Object.
        return getListValue(Object.class);
    }
    /**
     * 返回JSONArray
     * @return
     */
    public List getListValue(Class clazz) {
        JSONArray result = null;
        try {
            // Parses value as a JSON array on each call and ignores jsonValue; blank text gives an
            // empty list.
            result = StringUtils.isBlank(this.value)?new JSONArray():JSONArray.parseArray(this.value);
        }catch (JSONException e){
            throw new BusinessException(StatusCodeEnum.AUTO_DISAPPEAR_PROMPT,"adSql "+this.name+" 格式错误,请检查");
        }
        // Each element is converted to clazz, so "[1,2]" with Integer.class becomes a list holding
        // 1 and 2.
        return result.toJavaList(clazz);
    }

    /**
     * Kinds of ad_sql text, told apart by the leading character that checkType inspects.
     */
    public enum AdSqlType{
        JSONARRAY("JSON数组"),
        JSONOBEJCT("JSON对象（非ARRAY）"),
        PROCEDURE("存储过程类型的，以#开头"),
        NORMAL("普通ADSQL");

        AdSqlType(String desc) {
            this.desc = desc;
        }

        /**
         * Mutable through setDesc, and each constant is a single shared instance, so a change is
         * seen by every user of that constant.
         */
        private String desc;

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Tests the prefixes in a fixed order with no trimming: "#p" gives PROCEDURE, "[1]"
         * JSONARRAY, "{}" JSONOBEJCT, and " {}" with a leading space falls through to NORMAL. sql
         * must not be null, since startsWith is called on it directly.
         */
        public static AdSqlType checkType(String sql){
            if(sql.startsWith("#")){
                return PROCEDURE;
            }
            if(sql.startsWith("[")){
                return JSONARRAY;
            }
            if(sql.startsWith("{")){
                return JSONOBEJCT;
            }
            return NORMAL;
        }
    }

    public static AdSqlBuilder builder() {
        return new AdSqlBuilder();
    }

    public Long getId() {
        return id;
    }

    public Long getAdClientId() {
        return adClientId;
    }

    public Long getAdOrgId() {
        return adOrgId;
    }

    public String getType1() {
        return type1;
    }

    public String getType2() {
        return type2;
    }

    public String getType3() {
        return type3;
    }

    public Long getOwnerid() {
        return ownerid;
    }

    public Date getCreationdate() {
        return creationdate;
    }

    public Long getModifierid() {
        return modifierid;
    }

    public Date getModifieddate() {
        return modifieddate;
    }

    public String getIsactive() {
        return isactive;
    }

    public String getPtype() {
        return ptype;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getParams() {
        return params;
    }

    public String getDescription() {
        return description;
    }

    public AdSqlType getAdSqlType() {
        return adSqlType;
    }

    public JSONObject getJsonValue() {
        return jsonValue;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAdClientId(Long adClientId) {
        this.adClientId = adClientId;
    }

    public void setAdOrgId(Long adOrgId) {
        this.adOrgId = adOrgId;
    }

    public void setType1(String type1) {
        this.type1 = type1;
    }

    public void setType2(String type2) {
        this.type2 = type2;
    }

    public void setType3(String type3) {
        this.type3 = type3;
    }

    public void setOwnerid(Long ownerid) {
        this.ownerid = ownerid;
    }

    public void setCreationdate(Date creationdate) {
        this.creationdate = creationdate;
    }

    public void setModifierid(Long modifierid) {
        this.modifierid = modifierid;
    }

    public void setModifieddate(Date modifieddate) {
        this.modifieddate = modifieddate;
    }

    public void setIsactive(String isactive) {
        this.isactive = isactive;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAdSqlType(AdSqlType adSqlType) {
        this.adSqlType = adSqlType;
    }

    public void setJsonValue(JSONObject jsonValue) {
        this.jsonValue = jsonValue;
    }

    /**
     * Assigns every field as given, including jsonValue, which then serves as the parsed cache for
     * the keyed getters.
     */
    public AdSql(Long id, Long adClientId, Long adOrgId, String type1, String type2, String type3, Long ownerid, Date creationdate, Long modifierid, Date modifieddate, String isactive, String ptype, String name, String value, String params, String description, AdSqlType adSqlType, JSONObject jsonValue) {
        this.id = id;
        this.adClientId = adClientId;
        this.adOrgId = adOrgId;
        this.type1 = type1;
        this.type2 = type2;
        this.type3 = type3;
        this.ownerid = ownerid;
        this.creationdate = creationdate;
        this.modifierid = modifierid;
        this.modifieddate = modifieddate;
        this.isactive = isactive;
        this.ptype = ptype;
        this.name = name;
        this.value = value;
        this.params = params;
        this.description = description;
        this.adSqlType = adSqlType;
        this.jsonValue = jsonValue;
    }

    public AdSql() {
    }

    /**
     * Collects field values one setter call at a time; any field left unset stays null in the
     * built AdSql.
     */
    public static class AdSqlBuilder {
        private Long id;
        private Long adClientId;
        private Long adOrgId;
        private String type1;
        private String type2;
        private String type3;
        private Long ownerid;
        private Date creationdate;
        private Long modifierid;
        private Date modifieddate;
        private String isactive;
        private String ptype;
        private String name;
        private String value;
        private String params;
        private String description;
        private AdSqlType adSqlType;
        private JSONObject jsonValue;

        /**
         * Package-private, so code outside this package obtains a builder through AdSql.builder().
         */
        AdSqlBuilder() {
        }

        public AdSqlBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public AdSqlBuilder adClientId(Long adClientId) {
            this.adClientId = adClientId;
            return this;
        }

        public AdSqlBuilder adOrgId(Long adOrgId) {
            this.adOrgId = adOrgId;
            return this;
        }

        public AdSqlBuilder type1(String type1) {
            this.type1 = type1;
            return this;
        }

        public AdSqlBuilder type2(String type2) {
            this.type2 = type2;
            return this;
        }

        public AdSqlBuilder type3(String type3) {
            this.type3 = type3;
            return this;
        }

        public AdSqlBuilder ownerid(Long ownerid) {
            this.ownerid = ownerid;
            return this;
        }

        public AdSqlBuilder creationdate(Date creationdate) {
            this.creationdate = creationdate;
            return this;
        }

        public AdSqlBuilder modifierid(Long modifierid) {
            this.modifierid = modifierid;
            return this;
        }

        public AdSqlBuilder modifieddate(Date modifieddate) {
            this.modifieddate = modifieddate;
            return this;
        }

        public AdSqlBuilder isactive(String isactive) {
            this.isactive = isactive;
            return this;
        }

        public AdSqlBuilder ptype(String ptype) {
            this.ptype = ptype;
            return this;
        }

        public AdSqlBuilder name(String name) {
            this.name = name;
            return this;
        }

        public AdSqlBuilder value(String value) {
            this.value = value;
            return this;
        }

        public AdSqlBuilder params(String params) {
            this.params = params;
            return this;
        }

        public AdSqlBuilder description(String description) {
            this.description = description;
            return this;
        }

        public AdSqlBuilder adSqlType(AdSqlType adSqlType) {
            this.adSqlType = adSqlType;
            return this;
        }

        public AdSqlBuilder jsonValue(JSONObject jsonValue) {
            this.jsonValue = jsonValue;
            return this;
        }

        /**
         * Passes every collected field, jsonValue included, to the all-arguments constructor, so a
         * preset jsonValue becomes the cache.
         */
        public AdSql build() {
            return new AdSql(id, adClientId, adOrgId, type1, type2, type3, ownerid, creationdate, modifierid, modifieddate, isactive, ptype, name, value, params, description, adSqlType, jsonValue);
        }

        /**
         * Prints every collected field, including the full value and params text.
         */
        public String toString() {
            return "AdSql.AdSqlBuilder(id=" + this.id + ", adClientId=" + this.adClientId + ", adOrgId=" + this.adOrgId + ", type1=" + this.type1 + ", type2=" + this.type2 + ", type3=" + this.type3 + ", ownerid=" + this.ownerid + ", creationdate=" + this.creationdate + ", modifierid=" + this.modifierid + ", modifieddate=" + this.modifieddate + ", isactive=" + this.isactive + ", ptype=" + this.ptype + ", name=" + this.name + ", value=" + this.value + ", params=" + this.params + ", description=" + this.description + ", adSqlType=" + this.adSqlType + ", jsonValue=" + this.jsonValue + ")";
        }
    }
}
