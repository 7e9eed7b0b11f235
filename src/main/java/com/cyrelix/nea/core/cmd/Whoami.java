/*
 * Answers a client's request for its session profile: identity, admin flag, locale, session token
 * and login time, client address, QuerySession attributes and optional portal settings from
 * ConfigValues. Two helpers add more data. getImageTemplates returns the per-table
 * list_img_template map through a Redis cache, and checkAndLoadFunctionList queries ad_uifunc for
 * ordinary users. Unset settings and a null function list are left out of the reply rather than
 * sent as empty values.
 */
package com.cyrelix.nea.core.cmd;

import com.cyrelix.nea.core.control.ejb.CmdHandler;
import com.cyrelix.nea.core.control.ejb.CmdResult;
import com.cyrelix.nea.core.control.web.SessionUtils;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QuerySession;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Return the current user info.
 * 
 *
 */
public class Whoami extends CmdHandler {

    /**
     * Return the user info from session.
     * 
     * @see com.cyrelix.nea.core.control.ejb.CmdHandler#execute(org.json.JSONObject)
     */
    @Override
    public CmdResult execute(JSONObject jo) throws Exception {
        HttpServletRequest req = event.getContext().getHttpServletRequest();

        JSONObject ret = new JSONObject();

        // A user counts as admin when the session says so or when the user name is exactly root.
        // The HTTP session id is returned as token, and the session creation time, formatted to
        // whole seconds, is returned as login.
        ret.put("admin", userWeb.isAdmin() || "root".equals(userWeb.getUserName()))
                .put("id", userWeb.getUserId())
                .put("name", userWeb.getUserName())
                .put("truename", userWeb.getUserDescription())
                .put("locale", userWeb.getLocale())
                .put("token", req.getSession().getId())
                .put("login", QueryUtils.dateTimeSecondsFormatter.get().format(
                        new Date(req.getSession().getCreationTime())))

                .put("ip", SessionUtils.getClientAddress(req)).put("production_env",
                        ConfigValues.PRODUCTION_ENV);

        // 设置图标
        if (Validator.isNotNull(ConfigValues.LOGO)) {
            ret.put("logo", ConfigValues.LOGO);
        }

        // 会话属性
        JSONObject attr = new JSONObject();
        QuerySession qs = userWeb.getSession();
        // Every QuerySession attribute is copied under its own name, so the reply holds whatever
        // the session stores at this moment.
        Enumeration enumeration = qs.getAttributeNames();
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            Object val = qs.getAttribute(name);
            attr.put(name, val);
        }
        ret.put("attr", attr);

        ret.put("schema", Database.getInstance().getLocalSimpleSchemaInfo());

        String toolBarSrc = ConfigValues.get("system.toolbar.src");
        if (Validator.isNotNull(toolBarSrc)) {
            ret.put("toolbarSource", toolBarSrc);
        }
        String oldPortalURL = ConfigValues.get("system.oldportal.url");
        if (Validator.isNotNull(oldPortalURL)) {
            ret.put("oldPortal", oldPortalURL);
        }

        // Null means no list applies, either because ad_uifunc is missing or because the user is
        // an administrator, and the key is then omitted. An empty list is still sent.
        List functionList = checkAndLoadFunctionList();
        if (functionList != null) {
            ret.put("functionList", functionList);
        }

        // 各表配置的list_img_template
        ret.put("list_img_templates", getImageTemplates());
        ret.put("kb_find", ConfigValues.get("kb_find", true));
        ret.put("kb_tab", ConfigValues.get("kb_tab", false));

        return new CmdResult(ret);
    }

    /**
     * 获得添加了list_img_template设置的所有的表，结果缓存在redis中
     */
    private JSONObject getImageTemplates() {
        // The cache is a Redis hash keyed portal:tablemanager:<schema> with field
        // list_img_templates, so each schema keeps its own map. On a miss, each table with a
        // list_img_template property is mapped from its name to that property, and the result is
        // stored and returned. No expiry is set here. Try-with-resources closes the Jedis
        // connection on both paths.
        String schema = Database.getInstance().getLocalThreadSchema();
        String key = "portal:tablemanager:" + schema;
        String field = "list_img_templates";
        try (Jedis jedis = WebUtils.getJedis()) {
            String list_img_urls = jedis.hget(key, field);
            if (Validator.isNotNull(list_img_urls)) {
                return new JSONObject(list_img_urls);
            } else {
                Map<String, Object> objectMap = new HashMap<>();
                TableManager.getInstance().getAllTables().stream()
                        .filter(table -> table.getJSONProp("list_img_template") != null).forEach(
                                table -> objectMap.put(table.getName(),
                                        table.getJSONProp("list_img_template")));
                JSONObject ret = new JSONObject(objectMap);
                jedis.hset(key, field, ret.toString());
                return ret;
            }
        }

    }

    private List checkAndLoadFunctionList() throws Exception {
        // Checks run in this order. A missing ad_uifunc table gives null with a warning, and an
        // administrator gives null. A user for whom isPermissionEnabled on the table's security
        // directory with 1 fails gets an empty list. Otherwise the query selects the alternate key
        // of the ad_uifunc rows that pass the user's security filter for the same value.
        TableManager manager = TableManager.getInstance();
        // 从ad_uifunc加载 选择列表
        Table table = manager.getTable("ad_uifunc");

        if (table == null) {
            logger.warn("Need configure table ad_uifunc");
            return null;
        }

        // for administrator, no function list is loaded
        if (isAdmin(userWeb))
            return null;

        // has no permission on ad_uifunc, show nothing
        if (!userWeb.isPermissionEnabled(table.getSecurityDirectory(), 1)) {
            return new ArrayList<>();
        }

        QueryRequestImpl query = QueryEngine.getInstance().createRequest(userWeb.getSession());
        query.setMainTable(table.getId());
        query.addSelection(table.getAlternateKey().getId());
        query.addParam(userWeb.getSecurityFilter(table.getName(), 1));

        return QueryEngine.getInstance().doQueryList(query.toSQL(), new Object[] {}, conn);
    }
}
