/*
 * Builds and extends the parameter maps passed to Velocity templates. The createVelocityParam
 * overloads start a map holding either the i18n table names under i18nTable, or a user under user.
 * The table names get a locale suffix when a non-Chinese I18NShortEnum is given. The add methods
 * then merge extra values into nested maps under param or page, changing and returning the map
 * they were given.
 */
package com.cyrelix.core;

import cn.lannolin.ucenter.accessor.impl.UserInfo;

import com.cyrelix.ops.base.I18NShortEnum;

import java.util.HashMap;
import java.util.Map;

public class VelocityParamHelper {

    /**
     * Returns a new map of template keys to base table names on each call, so callers may modify
     * it freely.
     */
    public static Map<String,String> createI18nTableList() {
        Map<String,String> i18nTableList = new HashMap<String,String>() {
            {
                put("pdtTableName","m_product");
                put("dimTableName","m_dim");
                put("iPdtTableName","i_product");
                put("searchColumnTableName","b_search_column");
                put("displayTableName","m_static_display");
                put("modelTableName","m_model");
            }
        };
        return i18nTableList;
    }

    public static Map<String,Object> createVelocityParam() {
        Map<String,Object> params = new HashMap<>();
        params.put("i18nTable",createI18nTableList());
        return params;
    }

    public static Map<String,Object> createVelocityParam(I18NShortEnum i18NShortEnum) {
        Map<String,Object> params = new HashMap<>();
        params.put("i18nTable",assemblyI18nTableParam(i18NShortEnum));
        return params;
    }

    public static Map<String,Object> createVelocityParam(UserInfo user) {
        Map<String,Object> params = new HashMap<>();
        params.put("user",user);
        return params;
    }

    /**
     * Null or ZH_CN keeps the base table names. Any other locale appends an underscore and its
     * code to each name, e.g. a code of en turns m_product into m_product_en.
     */
    private static Map<String,String> assemblyI18nTableParam(I18NShortEnum i18NShortEnum) {
        if (i18NShortEnum == null || i18NShortEnum == I18NShortEnum.ZH_CN) {
            return createI18nTableList();
        }
        Map<String,String> tabList = new HashMap<>();
        Map<String,String> i18nTableList = createI18nTableList();
        for (Map.Entry<String, String> entry: i18nTableList.entrySet()) {
            tabList.put(entry.getKey(),entry.getValue().concat("_").concat(i18NShortEnum.getCode()));
        }
        return tabList;
    }

    /**
     * 添加自定义模板参数
     */
    @SuppressWarnings("unchecked")
    public static Map<String,Object> addCustomerVelocityParam(Map<String,Object> vcparam,String key,Object value) {
        HashMap<String,Object> customer;
        // An existing param value must be a HashMap or the cast throws ClassCastException. A later
        // put overwrites an earlier value with the same key.
        if (vcparam.get("param") != null)
            customer = (HashMap<String,Object>)vcparam.get("param");
        else
            customer = new HashMap<>();

        customer.put(key,value);
        vcparam.put("param",customer);
        return vcparam;
    }

    @SuppressWarnings("unchecked")
    public static Map<String,Object> addCustomerVelocityParam(Map<String,Object> vcparam,Map<String,Object> params) {
        // The map created here is discarded when param already exists. Either way, each entry of
        // params is copied in, overwriting equal keys.
        HashMap<String,Object> customer = new HashMap<>();
        if (vcparam.get("param") != null)
            customer = (HashMap<String,Object>)vcparam.get("param");
        else
            customer = new HashMap<>();

        for(Map.Entry<String,Object> entry : params.entrySet()){
            customer.put(entry.getKey(), entry.getValue());
        }
        vcparam.put("param",customer);
        return vcparam;
    }

    /**
     * 添加页面模板参数
     */
    @SuppressWarnings("unchecked")
    public static Map<String,Object> addPageVelocityParam(Map<String,Object> vcparam,String key,Object value) {
        // Same merge as the param variants, but into the nested map under page, which must
        // likewise be a HashMap if present.
        HashMap<String,Object> customer;
        if (vcparam.get("page") != null)
            customer = (HashMap<String,Object>)vcparam.get("page");
        else
            customer = new HashMap<>();

        customer.put(key,value);
        vcparam.put("page",customer);
        return vcparam;
    }

    @SuppressWarnings("unchecked")
    public static Map<String,Object> addPageVelocityParam(Map<String,Object> vcparam,Map<String,Object> params) {
        HashMap<String,Object> customer;
        if (vcparam.get("page") != null)
            customer = (HashMap<String,Object>)vcparam.get("page");
        else
            customer = new HashMap<>();
        for(Map.Entry<String,Object> entry : params.entrySet()){
            customer.put(entry.getKey(), entry.getValue());
        }
        vcparam.put("page",customer);
        return vcparam;
    }
}
