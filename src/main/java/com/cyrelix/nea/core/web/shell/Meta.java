/*
 * Recolours the option values of dropdown-style fields. It marks eligible ad_column rows with a
 * limit-value interpreter, then reads active limit values joined to their groups. From a hash of
 * group name plus value it builds a text and background CSS class and batch-writes it to
 * AD_LIMITVALUE.CSSCLASS. tintCmdHandler owns one non-auto-commit connection that it shares with
 * generateAdLimitList and updateCss, so the column update and every CSS write end in one commit;
 * process then calls reload with force.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.StringHolder;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.web.pojo.AdLimitBO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

@Shell(alias = "meta", admin = true, help = "meta -c tint [force] 对当前系统中，所有下拉框类型的字段选项值统一配置上css样式,force命令强制刷新所有css样式")
public class Meta extends AbstractShellCmd {

    /**
     * Only -c tint does any work; any other or missing subcommand returns code 0 with the help
     * text.
     */
    @Override
    protected JSONObject process(String args, JSONObject envObj) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("code",0);

        String [] arg = args.split(" ");
        StringHolder cmdHolder = new StringHolder();

        ArgParser parser = new ArgParser("");
        parser.addOption("-c %s #cmd",cmdHolder);

        parser.matchAllArgs(arg, 0, 0);
        String cmd = cmdHolder.value;

        if (StringUtils.equals("tint", cmd)){
            // The whole argument string is passed on, so the substring force anywhere in it
            // switches to recolouring every active value.
            JSONObject jsonObject = tintCmdHandler(args);
            // reload runs after the connection has been committed and closed, with force no matter
            // what the user typed.
            args = "force";
            reload(args, envObj);
            return jsonObject;
        }
        jo.put("help", getHelp(userWeb.getLocale()));
        return jo;
    }


    private JSONObject tintCmdHandler(String args) throws Exception {
        JSONObject result = new JSONObject();
        Connection connection = null;
        try {
            connection = QueryEngine.getInstance().getConnection();
            // Auto-commit is off so the interpreter update and all CSS batches stay in one
            // transaction, which the finally block ends.
            connection.setAutoCommit(false);
            String update = "update ad_column set interpreter='com.cyrelix.nea.core.web.alert.LimitValueAlerter',modifieddate=sysdate where displaytype<>'check' and interpreter is null and AD_LIMITVALUE_GROUP_ID is not null";
            engine.executeUpdate(update, connection);
            boolean forceContains = StringUtils.contains(args, "force");
            // 查询数据
            List<AdLimitBO> list = generateAdLimitList(connection,forceContains);
            // The finally block also commits on this return, so the interpreter update is kept
            // even when no value needs colour.
            if (CollectionUtils.isEmpty(list)) {
                result.put("code",0);
                result.put("message","No limitvalue row found need to update");
                return result;
            } else {
                Set<Long> adLimitGroupIds = updateCss(connection, list);
                result.put("code",0);
                result.put("message","Updated "+adLimitGroupIds.size()+" limit value groups");
            }
        } catch (Exception e) {
            // The transaction is rolled back before the exception is rethrown; the finally block
            // still runs afterwards.
            connection.rollback();
            throw e;
        } finally {
            if (!Objects.isNull(connection)) {
                connection.commit();
                connection.setAutoCommit(true);
                connection.close();
            }
        }
        return result;
    }

    /**
     * Without force only rows whose CSSCLASS is still null are read, so a repeat run skips values
     * that already have a colour. The join also needs a value and its group to share the ISACTIVE
     * flag, which the WHERE clause fixes to Y.
     */
    private List<AdLimitBO> generateAdLimitList(Connection connection, boolean forceContains) throws SQLException {
        StringBuilder selectSql = new StringBuilder("SELECT al.id as alId,alg.id as algId,alg.name,al.VALUE FROM AD_LIMITVALUE al JOIN AD_LIMITVALUE_GROUP alg ON al.AD_LIMITVALUE_GROUP_ID  = alg.id AND al.ISACTIVE = alg.ISACTIVE WHERE al.ISACTIVE ='Y'");
        if (!forceContains) {
            selectSql.append(" and al.CSSCLASS  IS  null");
        }
        List<AdLimitBO> list = new ArrayList<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement(selectSql.toString());
             ResultSet resultSet = preparedStatement.executeQuery()
        ) {
            logger.debug("执行的查询sql"+selectSql.toString());
            while (resultSet.next()) {
                long alId = resultSet.getLong("alId");
                long algId = resultSet.getLong("algId");
                String name = resultSet.getString("name");
                String value = resultSet.getString("VALUE");
                AdLimitBO adLimitBO = new AdLimitBO();
                adLimitBO.setAdLimitId(alId);
                adLimitBO.setAdLimitGroupid(algId);
                adLimitBO.setLimitGroupName(name);
                adLimitBO.setLimitValue(value);
                list.add(adLimitBO);
            }
        }
        return list;
    }

    /**
     * Every index comes from getListIdx on the same key, group name followed by value, so equal
     * pairs always get the same class. It returns the distinct group ids it touched, and
     * tintCmdHandler reports their count.
     */
    private Set<Long> updateCss(Connection conn, List<AdLimitBO> list) throws SQLException {
        String colors = ConfigValues.get("portal.webshell.tint.colors", "amber,blue,brown,cyan,green,indigo,orange,pink,purple,deep-purple,deep-orange,red,teal,light-blue,light-gree,blue-grey");
        List<String> colorList = Arrays.asList(colors.split(","));
        // Arrays.asList over one configured number gives a one-element list, so both shade indexes
        // are always 0.
        List<Integer> degreeList = Arrays.asList(ConfigValues.get("portal.webshell.tint.text", 1));
        List<Integer> backgroundList = Arrays.asList(ConfigValues.get("portal.webshell.tint.bg", 6));
        String sql = "UPDATE AD_LIMITVALUE SET CSSCLASS = ? WHERE ID = ?";
        Set<Long> adLimitGroupIds = new HashSet<>();
        try (PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                AdLimitBO obj = list.get(i);
                StringBuffer cssclass = new StringBuffer();
                String command = "text-%s-%d bg-%s-%d";
                long id = obj.getAdLimitId();
                adLimitGroupIds.add(obj.getAdLimitGroupid());
                String limitGroupName = obj.getLimitGroupName();
                String limitValue = obj.getLimitValue();
                int colorIdx = getListIdx(limitGroupName + limitValue, colorList.size());
                int degreeIdx = getListIdx(limitGroupName + limitValue, degreeList.size());
                int backColorIdx = getListIdx(limitGroupName + limitValue, colorList.size());
                int backDegreeIdx = getListIdx(limitGroupName + limitValue, degreeList.size());
                // colorIdx and backColorIdx are equal, so both slots get the same colour; with the
                // defaults and colour index 1 the class is text-blue-6 bg-blue-1, because the
                // first pair takes backgroundList.
                command = String.format(command, colorList.get(backColorIdx), backgroundList.get(backDegreeIdx), colorList.get(colorIdx), degreeList.get(degreeIdx));
                int index = 1;
                preparedStatement.setString(index++, command);
                preparedStatement.setLong(index++, id);
                preparedStatement.addBatch();
                // The batch is flushed when i is a multiple of 100, including i = 0, so the first
                // row goes alone; the executeBatch after the loop sends the rest.
                if ((i % 100) == 0) {
                    preparedStatement.executeBatch();
                    preparedStatement.clearBatch();
                }
                logger.debug("执行的修改sql" + preparedStatement + "  参数1:" + command + ",参数id" + id);
            }
            preparedStatement.executeBatch();
        }
        return adLimitGroupIds;
    }

    /**
     * Maps a string to [0, length) by its hashCode remainder made non-negative; a hash of -37 with
     * 16 colours gives -5, then 5, and a length of 1 always yields 0.
     */
    private int getListIdx(String value, int length) {
        return new BigDecimal(value.hashCode() % length).abs().intValue();
    }


}
