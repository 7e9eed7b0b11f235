/*
 * Looks up named SQL configurations (AdSql rows) and runs them, either as plain queries rendered
 * through Velocity or as stored procedures that return the query text to run. Bind parameters come
 * from the caller or, when none are passed, from the AdSql's params string, which is rendered with
 * Velocity and split on commas. Key-value blocks build on this: a JSON setting list and named
 * datasets are loaded, each dataset's first row is put into the shared Velocity map, then each
 * setting is filtered by a JavaScript-evaluated condition, rendered and formatted. It also looks
 * up limit values and parameters, and calls stored procedures with out-parameters.
 */
package com.cyrelix.ops.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.date.DateUtil;
import cn.lannolin.ucenter.accessor.impl.UserInfo;

import com.cyrelix.common.enums.ExceptionEnum;
import com.cyrelix.common.enums.StatusCodeEnum;
import com.cyrelix.common.exception.BusinessException;
import com.cyrelix.common.util.utils.JsonUtils;
import com.cyrelix.core.CamelColumnMapRowMapper;
import com.cyrelix.core.ListRowMapper;
import com.cyrelix.core.LowerCaseRowMapper;
import com.cyrelix.ops.base.I18NShortEnum;
import com.cyrelix.ops.mapper.AdSqlMapper;
import com.cyrelix.ops.mapper.PortalMapper;
import com.cyrelix.ops.model.ad.AdLimitvalue;
import com.cyrelix.ops.model.ad.AdSql;
import com.cyrelix.ops.model.template.AdSet;
import com.cyrelix.ops.model.template.Condition;
import com.cyrelix.ops.model.template.kvblock.FormatterCondition;
import com.cyrelix.ops.model.template.kvblock.KVBlock;
import com.cyrelix.ops.model.template.kvblock.KVBlockResult;
import com.cyrelix.ops.model.template.kvblock.KVBlockSet;
import com.cyrelix.ops.model.template.kvblock.KVBlockSetting;
import com.cyrelix.ucenter.mapper.AdParamMapper;
import com.cyrelix.ucenter.model.AdParam;
import com.alibaba.fastjson.JSON;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.CallableStatementCreator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Service;

@Service
public class PortalService {
    private static final Logger log = org.slf4j.LoggerFactory.getLogger(PortalService.class);

    /**
     * One engine shared by all instances and calls, used only by checkExpression;
     * ScriptEngineManager returns null when no engine is registered under this name.
     */
    static final ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
    @Autowired
    private AdSqlMapper adSqlDao;
    @Autowired
    private AdParamMapper adParamDao;
    @Autowired
    private PortalMapper portalDao;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private DataSource dataSource;

    public Integer getSequence(String tableName) {
        return portalDao.getSequence(tableName);
    }


    /**
     * 通过Category类型和实际值，获取显示值
     * 根据语言取值comments或description
     *
     * @param i18NShortEnum
     * @param groupName
     * @param value
     * @return
     */
    public String getAdLimitValue(final I18NShortEnum i18NShortEnum, String groupName, String value) {
        // Stays empty when no row matches.
        String ret = "";
        List<AdLimitvalue> list = portalDao.getAdLimitValue(groupName, value);
        if (null != list && list.size() > 0) {
            // Only the first matching row is read; ZH_CN takes description, every other language
            // takes comments.
            ret = i18NShortEnum.equals(I18NShortEnum.ZH_CN) ? list.get(0).getDescription() : list.get(0).getComments();
        }

        return ret;
    }

    /**
     * 获取所有值
     *
     * @param groupName
     * @return
     */
    public List<AdLimitvalue> getAdLimitValueList(String groupName) {
        List<AdLimitvalue> list = portalDao.getAdLimitValue(groupName, "");
        if (null != list && list.size() > 0) {
            return list;
        }
        // Returns null rather than an empty list when nothing is found, so callers must check for
        // null.
        return null;
    }


    /**
     * 用于获取select sql查询数据
     * 非存储过程的sql先经velocity处理后再查询
     *
     * @param adSqlName
     * @param vcparam   用于velocity
     * @param params    execNormalSql 的参数
     * @return
     */
    public List<Map<String, Object>> getDataByAdSql(final String adSqlName, Map<String, Object> vcparam, Object... params) {
        AdSql adSql = getAdSql(adSqlName);
        List<Map<String, Object>> result = null;
        String sql = adSql.getValue();
        // Caller-supplied params win; only when none are passed is the stored params template
        // used. Example: params "${id},${type}" with id=5 and type=A renders to "5,A" and splits
        // into the strings ["5","A"].
        if (null == params || params.length < 1) {
            String adSqlParams = adSql.getParams();
            if (StringUtils.isNotEmpty(adSqlParams)) {
                params = evaluateVelocityString(adSqlParams, vcparam).split(",");
            }
        }


        // Procedure text is not rendered by Velocity; it goes as stored to execProcedureSql, which
        // extracts the procedure name from it.
        if (adSql.getAdSqlType().equals(AdSql.AdSqlType.PROCEDURE)) {
            result = execProcedureSql(sql, params);
        } else {
            // Rendering happens before execution, so the template can add or drop clauses based on
            // vcparam.
            sql = evaluateVelocityString(sql, vcparam);
            result = execNormalSql(sql, params);
        }

        return result;
    }

    public <T> List<T> getDataByAdSql(String adSqlName, Map<String, Object> vcparam, Class<T> clazz, Object... params) {
        List<Map<String, Object>> data = getDataByAdSql(adSqlName, vcparam, params);

        // An empty list, never null, is returned when the query yields nothing.
        List<T> list = new ArrayList<>(data != null ? data.size() : 0);
        if (data != null && data.size() > 0) {

            // Each row map becomes a bean; false leaves keys unconverted and ignoreError skips
            // fields that fail conversion instead of failing the row. Collecting keeps row order
            // even with a parallel stream.
            list = data.parallelStream().map(map ->
                    BeanUtil.mapToBean(map, clazz, false, CopyOptions.create().ignoreError())
            ).collect(Collectors.toList());
        }

        return list;
    }

    /**
     * 按adsql类型执行sql（存储过程或普通sql）
     *
     * @param adSql
     * @param sql
     * @param params
     * @return
     */
    private List<Map<String, Object>> execAdSql(AdSql adSql, String sql, Object... params) {
        List<Map<String, Object>> result;
        // Same dispatch as getDataByAdSql, but without Velocity rendering or the params fallback.
        if (adSql.getAdSqlType() == AdSql.AdSqlType.PROCEDURE) {
            result = execProcedureSql(sql, params);
        } else {
            result = execNormalSql(sql, params);
        }

        return result;
    }

    /**
     * 不需要列名的结果集，基本用于单行单列的时候
     *
     * @param adSqlName
     * @param vcparam
     * @param params
     * @return
     */
    public List<List<Object>> getListDataByAdSql(final String adSqlName, Map<String, Object> vcparam, Object... params) {
        List<Map<String, Object>> data = getDataByAdSql(adSqlName, vcparam, params);
        if (data == null) {
            return new ArrayList<>();
        }
        // Column order follows the iteration order of the map the row mapper builds.
        return data.stream().map(map -> new ArrayList<>(map.values()))
                .collect(Collectors.toList());
    }

    public String getSettingByAdSql(String adSqlName, Map<String, Object> vcParam) {
        AdSql adSql = getAdSql(adSqlName);
        log.debug("result: {}", adSql.getValue());

        // The stored value is returned as is; vcParam is not applied to it.
        return adSql.getValue();
    }

    public Map<String, Object> getSettingObjectByAdSql(String adSqlName, Map<String, Object> vcParam) {
        String json = getSettingByAdSql(adSqlName, vcParam);
        // The stored value must be a JSON object.
        return JsonUtils.parseMap(json, String.class, Object.class);
    }

    /**
     * 获取kv block配置集
     *
     * @param adSqlName
     * @return
     */
    public KVBlockSet getKVBlockSetByAdSql(String adSqlName) {
        AdSql adSql = getAdSql(adSqlName);
        String setting = adSql.getValue();
        String datasetParam = adSql.getParams();

        // The value must be a JSON array of block settings.
        List<KVBlockSetting> kvBlockSettingList = JSON.parseArray(setting, KVBlockSetting.class);
        List<AdSet> adSetList = new ArrayList<>();
        // params holds a JSON object of dataset name to AdSql name; for example
        // {"head":"ORDER_HEAD"} gives an AdSet named head that runs ORDER_HEAD.
        if (StringUtils.isNotEmpty(datasetParam)) {
            Map<String, Object> paramObject = JsonUtils.parseMap(datasetParam, String.class, Object.class);
            for (Map.Entry<String, Object> entry : paramObject.entrySet()) {
                adSetList.add(AdSet.builder()
                        .name(entry.getKey())
                        .adSql(entry.getValue().toString())
                        .build());
            }
        }

        return KVBlockSet.builder()
                .kvBlockSettingList(kvBlockSettingList)
                .adSetList(adSetList)
                .build();
    }

    /**
     * 序列化kv block所需结果集
     *
     * @param kvBlockSet
     * @param vcParam
     * @return
     */
    public KVBlockResult getKVBlockResult(KVBlockSet kvBlockSet, Map<String, Object> vcParam) {

        //Get kv block setting
        List<KVBlockSetting> kvBlockSettingList = kvBlockSet.getKvBlockSettingList();
        // Sorts the set's own list in place, so blocks come out in ascending sort order.
        kvBlockSettingList.sort(Comparator.comparingInt(KVBlockSetting::getSort));

        //Append ad set to vcParam
        List<AdSet> adSetList = kvBlockSet.getAdSetList();

        // Datasets run in list order with the current vcParam, and each first row is put back into
        // it, so later datasets and all blocks can reference earlier ones. An empty result leaves
        // the key unset. The caller's map is modified.
        for (AdSet set : adSetList) {
            List<Map<String, Object>> list = getDataByAdSql(set.getAdSql(), vcParam);
            if (list != null && list.size() > 0) {
                vcParam.put(set.getName(), list.get(0));
            }
        }

        KVBlockResult kvBlockResult = new KVBlockResult();
        KVBlock kvBlock = null;
        // Settings whose expression is false yield null and are left out of the result.
        for (KVBlockSetting setting : kvBlockSettingList) {
            kvBlock = assemblyKVBlock(setting, vcParam);
            if (kvBlock != null) {
                kvBlockResult.addBlock(kvBlock);
            }
        }

        return kvBlockResult;
    }

    public KVBlockResult getKVBlockResult(final String kvSetting, Map<String, Object> vcparam) {
        KVBlockSet kvBlockSet = getKVBlockSetByAdSql(kvSetting);

        return getKVBlockResult(kvBlockSet, vcparam);
    }

    public AdParam getAdParamByName(String adPramName) {
        AdParam adParam = adParamDao.selectByName(adPramName);
        // A missing row gives a new AdParam holding only the name, with no value.
        if (null == adParam) {
            adParam = new AdParam();
            adParam.setName(adPramName);
        }

        return adParam;
    }

    public AdParam getAdParamByName(String adPramName, String defaultValue) {
        AdParam adParam = adParamDao.selectByName(adPramName);
        if (null == adParam) {
            adParam = new AdParam();
            adParam.setName(adPramName);
            adParam.setValue(defaultValue);
        }

        return adParam;
    }

    public AdSql getAdSqlByName(String adSqlName) {
        return getAdSqlByName(adSqlName, true);
    }

    /**
     * Any exception from the lookup is handled the same way as a missing row.
     */
    public AdSql getAdSqlByName(String adSqlName, boolean throwIfNotExists) {
        AdSql adSql = null;
        try {
            adSql = adSqlDao.queryValueByAdSqlName(adSqlName);
        } catch (Exception ignored) {
        }

        if (adSql == null) {
            if (throwIfNotExists) {
                throw new BusinessException(StatusCodeEnum.AUTO_DISAPPEAR_PROMPT, "未配置adsql#" + adSqlName + ",请检查配置");
            } else {
                // The stub carries only the name; unlike getAdSql, no type or value is set.
                return AdSql.builder()
                        .name(adSqlName)
                        .build();
            }
        }

        return adSql;
    }


    // ~ Inner Methods ===========.

    /**
     * 对kv block进行装配整理
     *
     * @param setting
     * @param vcParam
     * @return
     */
    private KVBlock assemblyKVBlock(KVBlockSetting setting, Map<String, Object> vcParam) {
        if (!checkExpression(setting.getExpression(), vcParam)) {
            return null;
        }

        KVBlock block = new KVBlock();
        UserInfo user = null;
        // Language defaults to ZH_CN unless vcParam holds a "user" entry with a language.
        I18NShortEnum zhCn = I18NShortEnum.ZH_CN;
        if (vcParam.get("user") != null) {
            user = (UserInfo) vcParam.get("user");
            if (user.getLanguage() != null) {
                zhCn = I18NShortEnum.convert(user.getLanguage());
            }
        }
        // The field setting is keyed by language; a missing language gives a null field.
        block.setField(setting.getField().get(zhCn));
        block.setCol(setting.getCol());
        block.setHideValue(setting.getHideValue());
        // The value is rendered first and then formatted; CSS classes come from the first
        // condition that holds.
        String vcRet = evaluateVelocityString(setting.getValue(), vcParam);
        vcRet = formatKVBlockValue(vcRet, setting.getFormatter(), vcParam);
        block.setValue(vcRet);
        block.setClasses(getOnlyCondition(setting.getClasses(), vcParam));

        return block;
    }

    /**
     * 通过formatter condition数组获取符合条件的格式化模式值，并对传入值进行格式化操作，
     * 取第一个符合条件的formatter condition
     * @param source
     * @param formatterConditions
     * @param vcParam
     * @return
     */
    private String formatKVBlockValue(final String source, final List<FormatterCondition> formatterConditions, Map<String, Object> vcParam) {
        //get meetCondition FormatterCondition
        List<FormatterCondition> filter = formatterConditions.stream()
                .filter(condition -> checkExpression(condition.getExpression(), vcParam))
                .collect(Collectors.toList());

        // Only the first formatter whose expression holds is applied, though every expression is
        // evaluated.
        if (filter != null && filter.size() > 0) {
            FormatterCondition formatterCondition = filter.get(0);
            String pattern = formatterCondition.getValue();
            String type = formatterCondition.getType();

            //transfer source to type
            try {
                // Example: pattern "#,##0.00" and source "1234.5" give "1,234.50"; for any other
                // type, pattern "%s%%" and source "12" give "12%".
                if ("number".equals(type)) {
                    BigDecimal decimal = new BigDecimal(source);
                    return new DecimalFormat(pattern).format(decimal);
                } else if ("date".equals(type)) {
                    return new SimpleDateFormat(pattern).format(DateUtil.parse(source));
                } else {
                    return String.format(pattern, source);
                }
            } catch (Exception exception) {
                //ignore if source can't format by type
                log.warn("format kv block error: {}", exception.getMessage());
            }
        }

        // When nothing matches or formatting throws, the rendered source is returned unchanged.
        return source;
    }

    /**
     * 从Condition数组中获取第一个表达式为true的Condition的值
     *
     * @param conditions
     * @param vcParam
     * @return
     */
    private String getOnlyCondition(List<Condition> conditions, Map<String, Object> vcParam) {
        // Every condition is evaluated; the first one that holds supplies the value, and an empty
        // string is returned when none do.
        List<Condition> filter = conditions.stream()
                .filter(condition -> checkExpression(condition.getExpression(), vcParam))
                .collect(Collectors.toList());

        if (filter != null && filter.size() > 0) {
            return filter.get(0).getValue();
        }

        return "";
    }

    /**
     * 对带有velocity表达式的语句进行校验
     *
     * @param velocityExpression
     * @param vcParam
     * @return
     */
    private boolean checkExpression(String velocityExpression, Map<String, Object> vcParam) {

        // An empty expression counts as true, so a setting without one always applies.
        if (StringUtils.isEmpty(velocityExpression)) {
            return true;
        }

        String expression = evaluateVelocityString(velocityExpression, vcParam);
        boolean ret = false;
        try {
            // The rendered text runs as JavaScript and only a result whose string form is "true"
            // (case-insensitive) counts; for example "5 > 3" passes, while "1" or a script error
            // gives false.
            ret = Boolean.parseBoolean(String.valueOf(engine.eval(expression)));
        } catch (ScriptException e) {
            log.warn("Script error, expression: {}, error: {}", expression, e.getMessage());
        }

        return ret;
    }

    public String evaluateVelocityString(String source, Map<String, Object> vcParam) {
        // vcParam is copied into a fresh context on each call, so the same map can be reused
        // across renders.
        VelocityContext context = new VelocityContext();
        for (Map.Entry<String, Object> entry : vcParam.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        log.debug("velocity context: {}", JSON.toJSONString(vcParam));
        StringWriter output = new StringWriter();
        try {
            Velocity.evaluate(context, output, "ADSQL", source);
        } catch (Exception e) {
            // Any rendering failure is reported as a BusinessException with CUSTOM_ERROR.
            throw new BusinessException(ExceptionEnum.CUSTOM_ERROR);
        }
        String out = output.toString();
        // Velocity leaves an unresolved reference as literal text; when the source starts with $
        // and comes back unchanged, such as "$missing" with no value, the result becomes empty.
        if (source.startsWith("$") && source.equals(out)) {
            out = "";
        }
        log.debug("velocity result: {}", out);
        return out;
    }

    /**
     * 不管结果集的列是什么名称，都转成小写返回
     *
     * @param sql
     * @param params
     * @return
     */
    public List<Map<String, Object>> execLowerCaseSql(String sql, Object... params) {
        // Calling with no varargs passes an empty array, not null, so this branch is taken unless
        // null is passed explicitly.
        if (null != params) {
            log.debug("exec sql: {} \r\n params: {}", sql, Arrays.toString(params));

            return this.jdbcTemplate.query(sql, params, new LowerCaseRowMapper());
        } else {
            log.debug("exec sql: {} ", sql);

            return this.jdbcTemplate.query(sql, new LowerCaseRowMapper());
        }
    }

    private AdSql getAdSql(final String adSqlName) {
        // Unlike getAdSqlByName, this always throws on an empty name or a missing row, and mapper
        // exceptions propagate.
        if (StringUtils.isEmpty(adSqlName)) {
            throw new BusinessException(StatusCodeEnum.AUTO_DISAPPEAR_PROMPT, "未指定ADSQLName");
        }
        log.debug("执行ADSQL：" + adSqlName);

        AdSql adSql = adSqlDao.queryValueByAdSqlName(adSqlName);
        if (null == adSql) {
            throw new BusinessException(StatusCodeEnum.AUTO_DISAPPEAR_PROMPT, "未找到指定的ADSQL，ADSQLName: " + adSqlName);
        }
        // The type is derived from the value text on every load and is used by callers to pick the
        // procedure or plain path.
        adSql.setAdSqlType(AdSql.AdSqlType.checkType(adSql.getValue()));
        return adSql;
    }

    /**
     * 执行存储过程，并返回查询结果
     *
     * @param sql
     * @param params
     * @return
     */
    public List<Map<String, Object>> execProcedureSql(String sql, Object[] params) {
        // The name is taken from the second character up to the first "(", e.g. "{report_sql(?)}"
        // gives "report_sql"; text without "(" makes substring throw.
        String procedureName = sql.substring(1, sql.indexOf("("));
        log.debug("exec procedure sql: {}", procedureName);

        SimpleJdbcCall simpleJdbcCall = new SimpleJdbcCall(jdbcTemplate).withProcedureName(procedureName);
        // The procedure is expected to return one string, which is the SQL to run.
        String realSql = simpleJdbcCall.executeObject(String.class, params);


        // The returned SQL runs without parameters; an empty result gives null.
        if (StringUtils.isNotEmpty(realSql)) {
            return execNormalSql(realSql);
        }

        return null;
    }

    /**
     * 驼峰式返回方法
     *
     * @param sql
     * @param params
     * @return
     */
    public List<Map<String, Object>> execNormalSql(String sql, Object... params) {
        // Parameters are bound only when the text contains "?" anywhere; otherwise they are
        // ignored, such as fallback params split from a template for SQL without placeholders.
        boolean needParam = StringUtils.contains(sql, "?");
        if (null != params && needParam) {
            log.debug("exec sql: {} \r\n params: {}", sql, Arrays.toString(params));

            return this.jdbcTemplate.query(sql, params, new CamelColumnMapRowMapper());
        } else {
            log.debug("exec sql: {} ", sql);

            return this.jdbcTemplate.query(sql, new CamelColumnMapRowMapper());
        }
    }

    /**
     * 获取adsql参数代入后的真实sql语句
     *
     * @param adSqlName
     * @param vcparam
     * @param params    依次替换sql中?占位符的参数
     * @return
     */
    public String assemblyAdSql(String adSqlName, Map<String, Object> vcparam, Object... params) {
        AdSql adSql = getAdSql(adSqlName);
        List<Map<String, Object>> result = null;
        String sql = adSql.getValue();
        if (null == params || params.length < 1) {
            String adSqlParams = adSql.getParams();
            if (StringUtils.isNotEmpty(adSqlParams)) {
                params = evaluateVelocityString(adSqlParams, vcparam).split(",");
            }
        }

        // Each param replaces the next "?" as a quoted literal with single quotes doubled, and
        // null becomes NULL. Example: "a=? and b=?" with ["O'Neil", null] gives "a='O''Neil' and
        // b=NULL". Extra params find no "?" and change nothing; this SQL is not rendered by
        // Velocity.
        if (sql.contains("?")) {
            for (Object param : params) {
                String literal = param != null ? "'" + param.toString().replace("'", "''") + "'" : "NULL";
                // quoteReplacement keeps any $ or backslash in the value literal instead of
                // treating it as a group reference.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(literal));
            }
        }

        return sql;

    }

    private List<List<Object>> getListDataBySql(String sql, Object... params) {
        log.debug("exec sql: {}", sql);

        if (null != params) {
            // Rows come back as lists of column values without column names.
            return this.jdbcTemplate.query(sql, params, new ListRowMapper());
        } else {
            return this.jdbcTemplate.query(sql, new ListRowMapper());
        }
    }

    /**
     * 执行存储过程，采用 存储过程名(参数个数即占位符个数)，参数值集合，想要获取的返回值类型 的方式
     *
     * @param storedProcedure 存储过程名
     * @param params          参数值集合
     * @param resultType      返回值(out参数)的jdbc类型，不需要返回值的则不传
     * @return 存储过程直接执行结果
     */
    public List<Object> executeStoredProcedure(String storedProcedure, List<Object> params, int... resultType) {
        List<Object> result = new ArrayList<>();
        // One placeholder is needed for each input and each out value; two params and one result
        // type give "{call p(?,?,?)}", and none give "{call p()}".
        int paramSize = params.size() + resultType.length;
        StringBuilder sb = new StringBuilder();
        //创建占位符,有多少参数 ,就有多少个占位符
        if (paramSize > 0) {
            for (int i = 0; i < paramSize; i++) {
                sb.append("?,");
            }
            // Removes the trailing comma left by the loop.
            sb.deleteCharAt(sb.length() - 1);
        }

        String sql = "{call " + storedProcedure + "(" + sb.toString() + ")}";
        log.info(" 执行存储过程: {} ,参数为: {} ,返回值个数为 {} 个", storedProcedure, params, resultType.length);
        return (List<Object>) jdbcTemplate.execute((Connection con) -> {
            //预编译
            String storedProc = sql;
            // Inputs are bound to positions 1..n and out parameters to n+1..n+m, in the order of
            // resultType.
            CallableStatement cs = con.prepareCall(storedProc);
            //设置参数
            for (int i = 0; i < params.size(); i++) {
                cs.setObject(i + 1, params.get(i));
            }
            //设置outparam,向数据库声明所传的参数会有返回值，占位符从last(params.size()) - end 全设置为out
            for (int i = 0; i < resultType.length; i++) {
                cs.registerOutParameter(params.size() + i + 1, resultType[i]);
            }
            return cs;
        }, (CallableStatementCallback) cs -> {
            //获取返回值
            List<Object> outValues = new ArrayList<>();
            // After execution the out values are read back from the same positions, so the list
            // has one entry per result type and is empty when none were given.
            cs.execute();
            for (int i = 0; i < resultType.length; i++) {
                outValues.add(cs.getObject(params.size() + i + 1));
            }
            return outValues;
        });
    }
}
