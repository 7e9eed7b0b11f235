/*
 * Implements the admin shell command "perm", whose only action converts stored group permission UI
 * objects from the old JSON-array form into the object-based UIObj2 form. process and process0
 * parse the arguments and dispatch on the first word; transform picks the active groups, loads
 * each group's permission rows with their table names, and converts only rows whose stored JSON is
 * not already an object. Conversion in transform0 sorts each old entry into either a list of
 * filters or a flat value/description object, recursing through handleUIObjOfList0 for
 * multi-dimension filters. Converted rows are first merged into a backup table with the date as
 * its suffix, then written back to groupperm. Each database step gets its own connection from the
 * default DataSource.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.StringHolder;

import cn.lannolin.ucenter.utils.JsonUtil;

import com.cyrelix.embed.dao.PortalFilterXml;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.web.constant.PermissionCommandEnum;
import com.cyrelix.nea.core.web.pojo.GroupInfo;
import com.cyrelix.nea.core.web.pojo.GroupPermInfo;
import com.cyrelix.nea.core.web.pojo.UIObj;
import com.cyrelix.nea.core.web.pojo.UIObj2;
import com.cyrelix.nea.core.web.pojo.UIObj2ofFilter;
import com.cyrelix.nea.core.web.pojo.UIObj2ofList;
import com.cyrelix.nea.core.web.pojo.UIObj2ofObject;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.ucenter.context.ApplicationContextHolder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.XStream;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Shell(alias = "perm", admin = true)
public class PermissionShell extends AbstractShellCmd {
    private static final Logger logger = LoggerFactory.getLogger(UCenterShell.class);

    /**
     * A single-dimension filter whose value equals this is dropped, but only when its column has a
     * value list.
     */
    private static final String EXCLUDE_VALUE = "0";

    /**
     * Returned by getHelp, and as the message when no action is given or the action is not
     * TRANSFORM; the breaks are HTML because the text is shown in a web page.
     */
    private final static String help = new StringBuilder().append("usage: perm <action> <args> <br/> ")
            .append("To see help text, you can run: <br/>  ")
            .append("perm transform 将group perm表的ui obj 转换成新版的ui obj2<br/>")
            .append("   perm transform -name [group1,group2]将groups表中指定名称的安全用户组（支持多值，逗号分隔）的 ui obj 转换成新版的ui obj2<br/>").append(" ").toString();


    @Override
    protected JSONObject process(String args, JSONObject envObj) throws Exception {
        JSONObject result = new JSONObject();

        String[] argArray = args.split(" ");
        ArgParser ap = new ArgParser("");
        String[] unmatchedOpts = ap.matchAllArgs(argArray, 0, 0);
        if (Objects.isNull(unmatchedOpts)) {
            result.put("help", help);
            result.put("code", -1);
            return result;
        }

        return process0(unmatchedOpts);
    }


    private JSONObject process0(String[] commandArgs) throws Exception {
        // The first unmatched token is the action word; any action other than TRANSFORM falls to
        // the default branch and still returns code 0, with the help text as the message.
        PermissionCommandEnum permissionCommandEnum = PermissionCommandEnum.parse(commandArgs[0]);
        JSONObject result = new JSONObject();
        String message = null;
        switch (permissionCommandEnum) {
            case TRANSFORM:
                message = transform(commandArgs);
                break;
            default:
                message = help;
        }

        result.put("code", 0);
        result.put("message", message);
        return result;
    }

    /**
     * Tokens after the action are parsed for "-name", e.g. "perm transform -name g1,g2"; if it is
     * absent, nameHolder.value stays null and every active group is processed.
     */
    private String transform(String[] commandArgs) throws Exception {
        StringHolder nameHolder = new StringHolder();
        ArgParser ap = new ArgParser("");
        ap.addOption("-name %s #name", nameHolder);
        ap.matchAllArgs(Arrays.copyOfRange(commandArgs, 1, commandArgs.length), 0, 0);

        List<GroupInfo> groupInfoList = generateGroupNameList(nameHolder.value);
        if (CollectionUtils.isEmpty(groupInfoList)) {
            return "No group is found";
        }

        ObjectMapper objectMapper = JsonUtil.generateObjectMapper();
        // 用于更新
        List<GroupPermInfo> newGroupPermInfoList = new ArrayList<>();
        // 用于备份（到另外一张表）
        List<GroupPermInfo> oldGroupPermInfoList = new ArrayList<>();

        for (int i = 0, size = groupInfoList.size(); i < size; i++) {
            GroupInfo groupInfo = groupInfoList.get(i);
            List<GroupPermInfo> groupPermInfoList = generateGroupPermInfoList(groupInfo);
            for (int j = 0; j < groupPermInfoList.size(); j++) {
                GroupPermInfo oldGroupPermInfo = groupPermInfoList.get(j);
                String uiObjStr = oldGroupPermInfo.getUiObj();
                // Permission rows with no stored UI object have nothing to convert and are neither
                // backed up nor updated.
                if (StringUtils.isEmpty(uiObjStr)) {
                    continue;
                }

                // readTree throws on text that is not JSON, which aborts the whole command before
                // anything is written.
                JsonNode jsonNode = objectMapper.readTree(uiObjStr);
                // Old-format data is a JSON array of UIObj entries, so only array (non-object)
                // nodes go on to conversion.
                if (jsonNode.isObject()) {
                    // 如果已经是uiobj2 格式，跳过
                    continue;
                }
                // 转换UI obj 到uiobj2
                List<UIObj> uiObjList = JsonUtil.readValueToList(UIObj.class, uiObjStr);
                // 如果转换失败，跳过
                UIObj2 uiObj2 = transform0(oldGroupPermInfo.getName(), uiObjList);
                // transform0 returns null only when the row's table name is not known to
                // TableManager.
                if (Objects.isNull(uiObj2)) {
                    continue;
                }

                //保存旧的
                oldGroupPermInfoList.add(oldGroupPermInfo);

                // The update needs only the row id and the new JSON, so name and other fields are
                // left unset.
                GroupPermInfo newGroupPermInfo = new GroupPermInfo();
                newGroupPermInfo.setId(oldGroupPermInfo.getId());
                newGroupPermInfo.setUiObj(JsonUtil.writeValueAsString(uiObj2));
                newGroupPermInfoList.add(newGroupPermInfo);
                logger.info("perm id: " + newGroupPermInfo.getId() + "; ui obj: " + uiObjStr + "; ui obj 2: " + JsonUtil.writeValueAsString(uiObj2));
            }
        }

        // When nothing was converted, the method returns before any backup table is created or any
        // row is touched.
        if (CollectionUtils.isEmpty(newGroupPermInfoList)) {
            return "No group perm is found";
        }

        // The old values are copied to the backup table first and the new values are written to
        // groupperm afterwards; each step uses its own connection and transaction.
        batchUpdateOldGroupPermInfoList(oldGroupPermInfoList);
        batchUpdateGroupPermInfoList(newGroupPermInfoList);

        // The date is formatted again here, so the reported name matches the backup table as long
        // as the day has not changed since the backup step ran.
        String bakPostfixTownStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return "success bak table: GROUPPERM_BAK_" + bakPostfixTownStr;
    }

    /**
     * Backs up the original UI objects into a table named by day, e.g. GROUPPERM_BAK_ plus
     * yyyyMMdd. Creation errors are swallowed, so a second run on the same day reuses the existing
     * table, and the MERGE keyed on grouppermid overwrites an earlier backup of the same row
     * instead of adding a duplicate. New backup rows get their id from GET_SEQUENCES called with
     * the backup table's name.
     */
    private void batchUpdateOldGroupPermInfoList(List<GroupPermInfo> oldGroupPermInfoList) throws SQLException {
        String bakPostfixTownStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String tableNameToBak = "GROUPPERM_BAK_" + bakPostfixTownStr;
        Connection con = null;
        try {
            DataSource dataSource = Database.getInstance().getDefaultDataSource();
            con = dataSource.getConnection();
            con.setAutoCommit(false);

            try {
                // 创建table
                QueryEngine.getInstance().executeUpdate("create table " + tableNameToBak
                        + " (id number(10), grouppermid number(10), uiobj clob)", con);
            } catch (Exception e) {
                // ignore
            }

            // insert
            try (PreparedStatement ptmt = con.prepareStatement("merge into " + tableNameToBak + " a " +
                    "using (select ? id from dual) b " +
                    "on (a.grouppermid = b.id) " +
                    "when matched then update set " +
                    "uiobj = ? " +
                    "when not matched then insert (id, grouppermid, uiobj) values ( GET_SEQUENCES('" + tableNameToBak + "'), ? , ? )")) {
                for (int i = 0, size = oldGroupPermInfoList.size(); i < size; i++) {
                    GroupPermInfo groupPermInfo = oldGroupPermInfoList.get(i);
                    // Parameters are, in order: id for the USING row, uiobj for the UPDATE branch,
                    // and id plus uiobj for the INSERT branch. Each CLOB is built separately from
                    // the same text.
                    int colIndex = 1;
                    StringBuilder sb = new StringBuilder();
                    sb.append(groupPermInfo.getUiObj());

                    ptmt.setLong(colIndex++, groupPermInfo.getId());
                    ptmt.setClob(colIndex++, QueryUtils.getClob(sb, con));
                    ptmt.setLong(colIndex++,  groupPermInfo.getId());
                    ptmt.setClob(colIndex++, QueryUtils.getClob(sb, con));
                    ptmt.addBatch();
                    // The batch is flushed whenever i is a multiple of 100, and the call after the
                    // loop sends the rest; for 250 rows that is 1 row at i=0, 100 at i=100, 100 at
                    // i=200, then 49.
                    if (i % 100 == 0) {
                        ptmt.executeBatch();
                    }
                }
                ptmt.executeBatch();
            }
        } catch (Exception e) {
            con.rollback();
            throw e;
        } finally {
            // Where a connection was obtained, it is committed, returned to auto-commit and closed
            // on every exit path.
            if (!Objects.isNull(con)) {
                con.commit();
                con.setAutoCommit(true);
                con.close();
            }
        }
    }

    /**
     * Writes the converted JSON back to groupperm by row id, and stamps MODIFIERID with userWeb's
     * user id and MODIFIEDDATE with the database's sysdate.
     */
    private void batchUpdateGroupPermInfoList(List<GroupPermInfo> updateGroupPermInfoList) throws Exception {
        Connection con = null;
        try {
            DataSource dataSource = Database.getInstance().getDefaultDataSource();
            con = dataSource.getConnection();
            con.setAutoCommit(false);
            // update
            try (PreparedStatement ptmt = con.prepareStatement("update groupperm set uiobj = ?, MODIFIERID = ?, MODIFIEDDATE = sysdate where id = ?")) {
                for (int i = 0, size = updateGroupPermInfoList.size(); i < size; i++) {
                    GroupPermInfo groupPermInfo = updateGroupPermInfoList.get(i);
                    // Parameter order follows the SQL: CLOB for uiobj, then modifier id, then row
                    // id.
                    int colIndex = 1;
                    StringBuilder sb = new StringBuilder();
                    sb.append(groupPermInfo.getUiObj());

                    ptmt.setClob(colIndex++, QueryUtils.getClob(sb, con));
                    ptmt.setLong(colIndex++, userWeb.getUserId());
                    ptmt.setLong(colIndex++,  groupPermInfo.getId());
                    ptmt.addBatch();
                    // Same flush rhythm as the backup method: rows 0, 100, 200, and so on, with
                    // the remainder sent after the loop.
                    if (i % 100 == 0) {
                        ptmt.executeBatch();
                    }
                }
                ptmt.executeBatch();
            }
        } catch (Exception e) {
            con.rollback();
            throw e;
        } finally {
            if (!Objects.isNull(con)) {
                con.commit();
                con.setAutoCommit(true);
                con.close();
            }
        }
    }

    /**
     * Looks up the table by name and returns null if it is not registered. Otherwise each entry
     * with an empty column link becomes one list element built from its saved filter settings, and
     * each entry with a link adds its value and description to the single shared object part.
     */
    private UIObj2 transform0(String name, List<UIObj> uiObjList) {
        Table table = TableManager.getInstance().getTable(name);
        if (Objects.isNull(table)) {
            return null;
        }
        UIObj2 uiObj2 = initUIObj2();
        for (int i = 0; i < uiObjList.size(); i++) {
            UIObj uiObj = uiObjList.get(i);
            if (StringUtils.isEmpty(uiObj.getColumnLinkStr())) {
                // List
                handleUIObjOfList(name, uiObj, uiObj2.getList());
            } else {
                // Object
                handleUIObjOfObject(name, uiObj, uiObj2.getObject());
            }
        }

        return uiObj2;
    }

    private void handleUIObjOfObject(String name, UIObj uiObj, UIObj2ofObject uiObj2ofObject) {
        // Value and description are appended together so the two lists stay aligned by index.
        uiObj2ofObject.getValueList().add(uiObj.getValue());
        uiObj2ofObject.getDescList().add(uiObj.getDesc());
    }

    /**
     * uiObj.getSet() holds XStream XML of a PortalFilterXml whose uiobj field is a JSON object of
     * saved filter parameters. If that field is null or empty, no list element is added.
     */
    private void handleUIObjOfList(String name, UIObj uiObj, List<UIObj2ofList> uiObj2ofListList) {
        final UIObj2ofList uiObj2ofList = initUIObj2ofList();
        XStream xStream = ApplicationContextHolder.getBean(XStream.class);
        PortalFilterXml portalFilterXml = (PortalFilterXml) xStream.fromXML(uiObj.getSet());
        String uiObj1Str = Objects.toString(portalFilterXml.getUiobj(), "");
        if (StringUtils.isEmpty(uiObj1Str)) {
            return;
        }

        // The table is not null here, because this method is called only from transform0, after it
        // has checked the same name.
        Table table = TableManager.getInstance().getTable(name);
        List<Column> columnList = table.getIndexedColumns();
        // Json str
        JSONObject jsonObject = new JSONObject(uiObj1Str);
        for (int i = 0, size = columnList.size(); i < size; i++) {
            Column column = columnList.get(i);
            // keys of the i-th indexed column's saved parameters
            String sqlKeyStr = String.format("tab0_param/%s/sql", String.valueOf(i));
            String valueKeyStr = String.format("tab0_param/%s/value", String.valueOf(i));
            String filterKeyStr = String.format("tab0_param/%s/filter", String.valueOf(i));
            String colKeyStr = String.format("tab0_param/%s/columns", String.valueOf(i));

            UIObj2ofFilter uiObj2ofFilter = new UIObj2ofFilter();
            // optString yields an empty string for a missing key, so only a non-empty saved SQL
            // marks a multi-dimension filter.
            if (!StringUtils.isEmpty(jsonObject.optString(sqlKeyStr))) {
                // sql不为空，说明有多维过滤器
                int[] columnIds = QueryUtils.parseIntArray(jsonObject.getString(colKeyStr));
                Column column0 = table.getColumn(columnIds[0]);
                // Filter columns are named "TABLE.COLUMN" from the owning table and column names.
                uiObj2ofFilter.setColumn(String.join(".", column0.getTable().getName(), column0.getName()));
                uiObj2ofFilter.setDesc(column0.getDescription(TableManager.getDefaultSysLocale()));
                String uiObjFilterXmlStr = jsonObject.getString(filterKeyStr);
                // exp:<FilterUIXmls><uiobj>[]</uiobj></FilterUIXmls>
                String conditionStr = handleUIObjOfList0(TableManager.getInstance().getColumn(columnIds[1]), uiObjFilterXmlStr);
                if (StringUtils.isEmpty(conditionStr)) {
                    continue;
                }
                uiObj2ofFilter.setCondition(conditionStr);
                uiObj2ofFilter.setType("filter");
            } else {
                // sql为空，说明只有单维过滤器
                String value = jsonObject.optString(valueKeyStr);
                // A column with no saved value contributes no filter.
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                if (Objects.nonNull(column.getValues(TableManager.getDefaultSysLocale())) && EXCLUDE_VALUE.equals(value)) {
                    continue;
                }

                uiObj2ofFilter.setColumn(String.join(".", column.getTable().getName(), column.getName()));
                uiObj2ofFilter.setDesc(column.getDescription(TableManager.getDefaultSysLocale()));
                // Select-type columns get type "select" and the value wrapped in a one-element
                // list; for other columns the raw string is the condition and the type is left
                // unset.
                if (column.getObtainManner().equals("select")) {
                    uiObj2ofFilter.setType("select");
                    uiObj2ofFilter.setCondition(Arrays.asList(value));
                } else {
                    uiObj2ofFilter.setCondition(value);
                }
            }

            // Every branch that reaches here adds exactly one filter for this indexed column; each
            // continue above drops it.
            uiObj2ofList.getFilterList().add(uiObj2ofFilter);
        }

        // The element is added even when all its filters were skipped, as long as the saved uiobj
        // text was not empty.
        uiObj2ofListList.add(uiObj2ofList);
    }


    /**
     * Converts a nested filter: reads the old entries from the XML's uiobj, converts them against
     * the dimension column's table, stores the result in uiobj2, clears uiobj and serializes the
     * XML again. Returns null when the dimension table is unknown.
     */
    private String handleUIObjOfList0(Column dimCol, String uiObjFilterXmlStr) {
        XStream xStream = ApplicationContextHolder.getBean(XStream.class);
        PortalFilterXml portalFilterXml = (PortalFilterXml) xStream.fromXML(uiObjFilterXmlStr);
        List<UIObj> uiObjList = JsonUtil.readValueToList(UIObj.class, Objects.toString(portalFilterXml.getUiobj()));
        UIObj2 uiObj2 = transform0(dimCol.getTable().getName(), uiObjList);
        if (Objects.isNull(uiObj2)) {
            return null;
        }
        portalFilterXml.setUiobj2(JsonUtil.writeValueAsString(uiObj2));
        portalFilterXml.setUiobj(null);
        return xStream.toXML(portalFilterXml);
    }

    private UIObj2 initUIObj2() {
        // Containers start empty so the handlers can append without null checks.
        UIObj2 uiObj2 = new UIObj2();
        uiObj2.setObject(initUIObj2OfObject());
        uiObj2.setList(new ArrayList<>());
        return uiObj2;
    }

    private UIObj2ofList initUIObj2ofList() {
        UIObj2ofList uiObj2ofList = new UIObj2ofList();
        uiObj2ofList.setFilterList(new ArrayList<>());
        return uiObj2ofList;
    }

    private UIObj2ofObject initUIObj2OfObject() {
        UIObj2ofObject uiObj2OfObject = new UIObj2ofObject();
        // New object parts start unchecked.
        uiObj2OfObject.setCheck(false);
        uiObj2OfObject.setDescList(new ArrayList<>());
        uiObj2OfObject.setValueList(new ArrayList<>());
        return uiObj2OfObject;
    }

    /**
     * Joins groupperm through directory to ad_table so each permission row carries its table's
     * name, which transform0 uses for the TableManager lookup. The uiobj column is read as a CLOB
     * or a string.
     */
    private List<GroupPermInfo> generateGroupPermInfoList(GroupInfo groupInfo) throws Exception {
        List<GroupPermInfo> groupPermInfoList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select gp.id, gp.uiobj, at.name from groupperm gp ,directory dir,ad_table at where gp.directoryid = dir.id and dir.ad_table_id = at.id and gp.groupid = ")
                .append(groupInfo.getId());

        Connection con = null;
        try {
            DataSource dataSource = Database.getInstance().getDefaultDataSource();
            con = dataSource.getConnection();
            try (PreparedStatement ptmt = con.prepareStatement(sb.toString()); ResultSet rs = ptmt.executeQuery()) {
                while (rs.next()) {
                    Long groupPermId = rs.getLong(1);
                    String groupPermUiObj = QueryUtils.parseClobOrString(rs.getClob(2));
                    String groupPermName = rs.getString(3);
                    GroupPermInfo groupPermInfo = new GroupPermInfo();
                    groupPermInfo.setId(groupPermId);
                    groupPermInfo.setUiObj(groupPermUiObj);
                    groupPermInfo.setName(groupPermName);
                    groupPermInfoList.add(groupPermInfo);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (!Objects.isNull(con)) {
                con.close();
            }
        }
        return groupPermInfoList;
    }

    /**
     * Only active groups are selected. When the name passes Validator.isNotNull, it is split on
     * commas and trimmed: "g1, g2" gives "name in (?,?)" bound to "g1" and "g2", and the trailing
     * comma left by the loop is removed. A repeated name is bound twice, but IN still returns that
     * group once.
     */
    private List<GroupInfo> generateGroupNameList(String name) throws Exception {
        List<GroupInfo> groupInfoList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select id,name from groups where isactive = 'Y' ");
        if (Validator.isNotNull(name)) {
            String[] nameArray = name.split(",");
            sb.append(" and name in (");
            for (int i = 0, size = nameArray.length; i < size; i++) {
                sb.append("?").append(",");
                nameList.add(nameArray[i].trim());
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
        }
        Connection con = null;
        try {
            DataSource dataSource = Database.getInstance().getDefaultDataSource();
            con = dataSource.getConnection();
            try (PreparedStatement ptmt = con.prepareStatement(sb.toString())) {
                for (int i = 0; i < nameList.size(); i++) {
                    ptmt.setString(i + 1, nameList.get(i));
                }
                try (ResultSet rs = ptmt.executeQuery()) {
                    while (rs.next()) {
                        Long groupId = rs.getLong(1);
                        String groupName = rs.getString(2);
                        GroupInfo groupInfo = new GroupInfo();
                        groupInfo.setId(groupId);
                        groupInfo.setName(groupName);
                        groupInfoList.add(groupInfo);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (!Objects.isNull(con)) {
                con.close();
            }
        }
        return groupInfoList;
    }


    /**
     * Locale is ignored; the same text is returned for every language.
     */
    @Override
    public String getHelp(Locale locale) {
        return help;
    }
}
