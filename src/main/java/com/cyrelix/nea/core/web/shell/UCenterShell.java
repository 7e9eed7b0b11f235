/*
 * Runs the admin-only "uc"/"ucenter" shell command, which manages user-center caches and login
 * sessions held in Redis and the users table. process splits the raw argument string, and process0
 * dispatches on the first word to one handler per action. Each handler returns a message string,
 * often an HTML table, which process0 wraps as "message" with code 0. clean, token and kill pick
 * their target users through generateUserInfoList, which either queries active users by name or
 * scans Redis for cached ids. process also stores the environment's "jsonobj" in a field that
 * switchUser later reads, so process must run first on the same instance.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.StringHolder;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.core.web.constant.UCenterCommandEnum;
import com.cyrelix.nea.core.web.pojo.UserInfo;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.ucenter.util.RedisUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * ucenter操作：清空cache信息、在线用户、token管理、切换用户
 */
@Shell(alias = "uc,ucenter", admin = true)
public class UCenterShell extends AbstractShellCmd {

    private static final Logger logger = LoggerFactory.getLogger(UCenterShell.class);

    /**
     * Shown for a missing action, for an unknown action, and by getHelp; lines are joined with br
     * tags because the text is rendered as HTML.
     */
    private static final String help = "usage: uc <action> <args> <br/> 可用命令包括: <br/>" +
        "  uc clean 清除所有用户缓存信息, 不包含token缓存<br/>  " +
        " uc clean -user [用户名] 清除当前用户的基本缓存, 不包含token缓存, 多个用户逗号分隔<br/>" +
        "   uc list 列出当前在线的所有用户，按活跃时间排序<br/>  " +
        " uc token -user [用户名] 列出指定用户的当前登陆会话token<br/>  " +
        " uc kill -user [用户名] 删除指定用户的当前所有登陆会话<br/>  " +
        " uc keep [days|list] 修改token过期时间按天计，如果是list将列出当前所有超过默认过期时间的token<br/>  " +
        " uc su -user [用户名] 获取指定用户登陆后的链接<br/> ";


    /**
     * Overwritten on every process call from envObj's "jsonobj" entry, so it is null when that
     * entry is absent; switchUser only reads its "origin" key.
     */
    private JSONObject jsonObject=null;

    @Override
    protected JSONObject process(String args, JSONObject envObj) throws Exception {

        JSONObject result = new JSONObject();

        jsonObject=envObj.optJSONObject("jsonobj");

        // Splitting on a single space means repeated inner spaces yield empty words; trim removes
        // only the leading and trailing ones.
        String[] argArray = args.trim().split(" ");
        // No options are registered on this parser, so the words it hands back are the action plus
        // its own arguments; each handler parses those again with its own options.
        ArgParser parser = new ArgParser("");

        String[] args0 = parser.matchAllArgs(argArray, 0, 0);
        // A null result is treated as "no action given" and answered with help and code -1 instead
        // of being dispatched.
        if (Objects.isNull(args0)) {

            result.put("help", help);
            result.put("code", -1);
            return result;
        }

        return process0(args0);
    }

    /**
     * Builds the same code -1 and help shape as process's null branch, adding a fixed "No user is
     * found" message.
     */
    private JSONObject userNotFound() {

        JSONObject result = new JSONObject();
        result.put("help", help);
        result.put("code", -1);
        result.put("message", "No user is found");
        return result;
    }

    /**
     * 清除cache缓存
     * @param commandArgs 执行时带的参数
     * @return 返回响应消息
     * @throws Exception 抛出异常
     */
    private String clean(String[] commandArgs)
        throws Exception {

        // 解析参数
        StringHolder userHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        // Only -user is recognised; copyOfRange skips the action word itself. Without -user the
        // holder stays null and generateUserInfoList falls back to a Redis scan of all cached
        // users.
        parser.addOption("-user %s #user", userHolder);
        parser.matchAllArgs(Arrays.copyOfRange(commandArgs, 1, commandArgs.length), 0, 0);
        // 获取符合条件的用户列表
        List<UserInfo> userInfoList = generateUserInfoList(userHolder.value);

        // 判断用户列表中是否为空
        if (CollectionUtils.isEmpty(userInfoList)) {

            return "No user is found";
        } else {

            Jedis jedis = null;
            try {

                jedis = WebUtils.getJedis();
                UserInfo userInfo = null;
                for (int index = 0, size = userInfoList.size(); index < size; index++) {

                    userInfo = userInfoList.get(index);
                    logger.info("ucenter clean user cache, id: " + userInfo.getId());
                    // Only the basic info key per user id is deleted; token and login keys are
                    // left alone, so sessions stay valid and the info is rebuilt elsewhere.
                    jedis.del(String.format("lifecycle:user:info:basic:%s", userInfo.getId()));
                }
            } catch (Exception e) {

                throw e;
            } finally {

                // The connection is returned in finally whether or not a delete threw, and the
                // exception is rethrown unchanged to the shell.
                if (!Objects.isNull(jedis)) {

                    jedis.close();
                }
            }

            return "Success";
        }
    }

    /**
     * 列出当前在线的所有用户，按活跃时间排序
     * @return 返回响应消息
     * @throws Exception 抛出异常
     */
    private String listOnlineUsers() throws Exception {

        // The Redis result is parsed as a JSON object keyed by user name, each value carrying
        // lastAccessTime in epoch milliseconds and a tokens count.
        JSONObject tokens = new JSONObject(RedisUtil.getOnlineUsers());
        //遍历所有在线用户，按最后访问时间倒序排序
        List<Map<String, Object>> list = tokens.keySet().stream()
            .map(name -> {
                JSONObject jsonObject = tokens.getJSONObject(name);
                Map<String, Object> obj = new HashMap<>();
                obj.put("name", name);
                String lastAccessTime = toDateDesc(jsonObject.getLong("lastAccessTime"));
                obj.put("lastAccessTime", lastAccessTime);
                obj.put("tokens", jsonObject.getLong("tokens"));
                // The sort key joins the formatted time and the name, so ordering follows the
                // formatted text and ties within one second fall back to name, e.g. "..._bob"
                // before "..._alice".
                obj.put("sortKey", lastAccessTime + "_" + name);
                return obj;
            })
            .sorted((o1, o2) -> ((String) o2.get("sortKey")).compareTo((String) o1.get("sortKey")))
            .collect(Collectors.toList());

        String message = listToHtmlTable(list, "name", "lastAccessTime", "tokens");
        return message;
    }

    /**
     * 列出指定用户的当前登陆会话token
     * @param commandArgs 执行时带的参数
     * @return 返回响应消息
     * @throws Exception 抛出异常
     */
    private String listTokens(String[] commandArgs) throws Exception {

        //解析用户
        StringHolder userHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        parser.addOption("-user %s #user", userHolder);
        parser.matchAllArgs(Arrays.copyOfRange(commandArgs, 1, commandArgs.length), 0, 0);

        // Unlike clean, there is no scan fallback here; listing tokens needs explicit -user names.
        if (Validator.isNull(userHolder.value)) {

            return "No user is found";
        } else {

            List<UserInfo> userInfoList = generateUserInfoList(userHolder.value);
            List<Map<String, Object>> list = userInfoList.stream()
                .map(
                    userInfo -> {
                        // Each user's tokens come back as a JSON array of objects carrying
                        // loginTime, lastAccessTime, remoteHost and token.
                        JSONArray tokens = new JSONArray(RedisUtil.getTokens(userInfo.getId()));
                        List<Map<String, Object>> objects = new ArrayList<>();
                        tokens.forEach(token -> {
                            JSONObject obj = (JSONObject) token;
                            obj.put("name", userInfo.getName());
                            obj.put("loginTime", toDateDesc(obj.getLong("loginTime")));
                            obj.put("lastAccessTime", toDateDesc(obj.getLong("lastAccessTime")));
                            // loginTime has already been replaced by its formatted text on the
                            // line above, so rows sort by name and then by that text, ascending.
                            obj.put("sortKey", userInfo.getName() + obj.getString("loginTime"));
                            // The token is masked before it reaches the output, so full tokens are
                            // never printed.
                            obj.put("token", obfuscate(obj.getString("token")));
                            objects.add(obj.toMap());
                        });
                        return objects;
                    }
                )
                .flatMap(Collection::stream)
                .sorted(
                    (o1, o2) -> ((String) o1.get("sortKey")).compareTo(
                        (String) o2.get("sortKey"))
                )
                .collect(Collectors.toList());

            String message = null;
            // The name column is shown only when more than one user matched, since with one user
            // every row has the same name.
            String[] keys = userInfoList.size() > 1 ? new String[] {
                "name",
                "loginTime",
                "remoteHost",
                "lastAccessTime",
                "token"
            } : new String[] {
                "loginTime",
                "remoteHost",
                "lastAccessTime",
                "token"
            };
            if (list.size() == 0) {

                message = "No token is found";
            } else if (list.size() == 1) {

                // A single row is rendered as a key/value table rather than a one-line list.
                message = mapToObjTable(list.get(0), keys);
            } else {

                message = listToHtmlTable(list, keys);
            }
            return message;
        }
    }

    private String obfuscate(String token) {

        // Keeps the first and last ceil(length/4) characters and stars the middle; a 10-character
        // token gives len4 3, so 3 visible, 4 stars, 3 visible.
        int len4 = (int) Math.ceil(token.length() / 4.0);
        return token.substring(0, len4) + String.join("", Collections.nCopies(token.length() - len4 * 2, "*")) + token.substring(token.length() - len4);
    }

    /**
     * 删除指定用户的当前所有登陆会话
     * @param commandArgs 执行时带的参数
     * @return 返回响应消息
     * @throws Exception 抛出异常
     */
    private String killUsers(String[] commandArgs) throws Exception {

        String message = null;

        //解析用户
        StringHolder userHolder = new StringHolder();
        StringHolder userIdsHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        parser.addOption("-user %s #user", userHolder);
        parser.addOption("-uids %s #userIds", userIdsHolder);
        parser.matchAllArgs(Arrays.copyOfRange(commandArgs, 1, commandArgs.length), 0, 0);

        // -user takes precedence; -uids is read only when -user is absent.
        if (Validator.isNotNull(userHolder.value)) {

            List<UserInfo> userInfoList = generateUserInfoList(userHolder.value);
            List<Map<String, Object>> list = userInfoList.stream()
                .map(
                    userInfo -> {

                        // logoutTokens ends the user's sessions and its returned array is what
                        // gets reported as the killed tokens.
                        JSONArray tokens = new JSONArray(RedisUtil.logoutTokens(userInfo.getId()));
                        List<Map<String, Object>> objects = new ArrayList<>();
                        tokens.forEach(token -> {

                            JSONObject obj = (JSONObject) token;
                            obj.put("name", userInfo.getName());
                            obj.put("sortKey", userInfo.getName() + obj.getString("token"));
                            objects.add(obj.toMap());
                        });
                        return objects;
                    }
                )
                .flatMap(Collection::stream)
                .sorted(
                    (o1, o2) -> ((String) o1.get("sortKey")).compareTo((String) o2.get("sortKey")))
                .collect(Collectors.toList());

            String[] keys = userInfoList.size() > 1 ? new String[] {
                "name",
                "token"
            } : new String[] {"token"};

            if (list.size() == 0) {

                message = "No token is found";
            } else if (list.size() == 1) {

                message = "Killed token:<br/>" + mapToObjTable(list.get(0), keys);
            } else {

                message = "Killed tokens:<br/>" + listToHtmlTable(list, keys);
            }
        } else if (Validator.isNotNull(userIdsHolder.value)) {

            // Each comma-separated id that Tools.getInt cannot parse becomes -1 and is skipped. A
            // user counts once if any token was logged out, so the total is users, not tokens:
            // "12,abc,15" with 3 tokens for 12 and none for 15 reports 1.
            int killedSum = Arrays.stream(userIdsHolder.value.split(",")).mapToInt(one -> {

                int userId = Tools.getInt(one, -1);
                int killedCount = 0;
                if (userId != -1) {

                    JSONArray tokens = new JSONArray(RedisUtil.logoutTokens(userId));
                    killedCount = tokens.length() > 0 ? 1 : 0;
                }
                return killedCount;
            }).sum();
            message = "Killed " + killedSum + " online users";
        } else {

            //user 和 uids都为空，返回user null
            message = "No user is found";
        }

        return message;
    }

    /**
     * 解析shell传入的命令，根据不同情况执行不同的命令
     * @param commandArgs 执行时带的参数
     * @return 返回响应消息
     * @throws Exception 抛出异常
     */
    private JSONObject process0(String[] commandArgs) throws Exception {

        // Only the first word selects the action; anything UCenterCommandEnum does not map to one
        // of the six branches falls through to the help text.
        UCenterCommandEnum uCenterCommandEnum = UCenterCommandEnum.parse(commandArgs[0]);
        JSONObject result = new JSONObject();
        StringHolder userHolder = new StringHolder();
        String message;

        if (UCenterCommandEnum.CLEAN == uCenterCommandEnum) {

            message = clean(commandArgs);
        } else if (UCenterCommandEnum.LIST == uCenterCommandEnum) {

            message = listOnlineUsers();
        } else if (UCenterCommandEnum.TOKEN == uCenterCommandEnum) {

            message = listTokens(commandArgs);
        } else if (UCenterCommandEnum.KILL == uCenterCommandEnum) {

            message = killUsers(commandArgs);
        } else if (UCenterCommandEnum.KEEP == uCenterCommandEnum) {

            message = keepUser(commandArgs);
        } else if (UCenterCommandEnum.SWITCHUSER == uCenterCommandEnum) {

            message = switchUser(commandArgs);
        } else {

            message = help;
        }

        // Code is 0 for every handled action, including handler messages such as "No user is
        // found"; only process's null-args path returns -1.
        result.put("code", 0);
        result.put("message", message);
        return result;
    }

    /**
     * 延长当前会话token的过期时间（按天），或列出超过默认过期时间的token
     * @param commandArgs 执行时带的参数
     * @return 返回响应消息
     */
    private String keepUser(String[] commandArgs) {

        String blackList = ConfigValues.get("portal.webshell.blacklist");
        if (Validator.isNotNull(blackList)) {

            // The blacklist is a comma-separated config value compared lowercased and trimmed, so
            // " KEEP " also disables this action.
            if (Arrays.stream(blackList.toLowerCase().split(",")).anyMatch(entry -> "keep".equals(entry.trim()))) {

                return "keep command is diabled, check ad_param#portal.webshell.blacklist";
            }
        }

        String message = null;

        // Only the last word is read, so "uc keep 7" and "uc keep list" both work and any words
        // before it are ignored.
        String arg = commandArgs[commandArgs.length - 1];
        if ("list".equalsIgnoreCase(arg)) {

            JSONArray tokens = new JSONArray(RedisUtil.getKeptTokens());
            List<Map<String, Object>> list = IntStream.range(0, tokens.length()).mapToObj(i -> {

                JSONObject row = tokens.getJSONObject(i);
                Map<String, Object> obj = row.toMap();
                obj.put("loginTime", toDateDesc(row.getLong("loginTime")));
                obj.put("lastAccessTime", toDateDesc(row.getLong("lastAccessTime")));
                // ttl is taken as seconds and shown in days: a ttl of 259200 gives 3 days, passed
                // through the shared float formatter and suffixed with "d".
                obj.put("expireDays", QueryUtils.floatFormatter.get().format(row.getLong("ttl") / 3600.0 / 24) + "d");
                obj.put("token", obfuscate(row.getString("token")));
                return obj;
            }).collect(Collectors.toList());

            message = listToHtmlTable(list, "token", "name", "expireDays", "remoteHost", "loginTime", "lastAccessTime");
        } else {

            int days = Tools.getInt(arg, -1);
            // Non-numeric input becomes -1 and is rejected; accepted values are 1 through 30
            // inclusive.
            if (days < 1 || days > 30) {

                return "days value must be (1,30], current is " + days;
            }

            // The caller's own session id is the token being extended, so this action only ever
            // affects the current session.
            String token = request.getSession().getId();
            // At most 30 * 86400 = 2592000 seconds, well inside int range.
            int seconds = days * 24 * 3600;
            String loginInfoKey = String.format("lifecycle:user:login:info:basic:%s", token);
            String refreshToken = null;
            // The Redis connection is closed by try-with-resources before the expiry calls, which
            // go through RedisUtils instead.
            try (Jedis jedis = WebUtils.getJedis()) {

                String basic = jedis.hget(loginInfoKey, "basic");
                if (Validator.isNotNull(basic)) {

                    // A basic record lacking refreshToken makes getString throw, which aborts
                    // before any expiry is changed.
                    refreshToken = new JSONObject(basic).getString("refreshToken");
                }
            }
            RedisUtils.expireKey(loginInfoKey, seconds);
            RedisUtils.expireKey(String.format("lifecycle:user:token:info:%s", token), seconds);
            // The refresh-token key is extended only when a basic record was found, so without one
            // only the login and token keys get the new expiry.
            if (refreshToken != null) {

                RedisUtils.expireKey(String.format("lifecycle:user:refresh:token:info:%s", refreshToken), seconds);
            }

            message = "Extended expire time to " + days + " days";
            logger.info("Prolong token expire time to {} days for {} of user {}", days, token, userWeb.getUserName());
        }
        return message;
    }

    private String switchUser(String[] commandArgs) {

        String blackList = ConfigValues.get("portal.webshell.blacklist");
        if (Validator.isNotNull(blackList)) {

            // Same blacklist check as keep, matching the entry "su".
            if (Arrays.stream(blackList.toLowerCase().split(",")).anyMatch(entry -> "su".equals(entry.trim()))) {

                return "su command is diabled, check ad_param#portal.webshell.blacklist";
            }
        }

        //解析用户
        StringHolder userHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        parser.addOption("-user %s #user", userHolder);
        parser.matchAllArgs(Arrays.copyOfRange(commandArgs, 1, commandArgs.length), 0, 0);

        if (Validator.isNull(userHolder.value)) {

            return "User param not set";
        }
        String user = userHolder.value.trim();
        // Switching to root is allowed only when the caller is root, compared case-insensitively.
        if ("root".equalsIgnoreCase(user) && !"root".equalsIgnoreCase(userWeb.getUserName())) {

            return "admin user is not allowed to switch to root";
        }

        // The target must exist and be active; a zero count stops before any token is created.
        int cnt = engine.doQueryInt("select count(*) from users where name=? and isactive='Y'", new Object[] {user}, conn);
        if (cnt == 0) {

            return "User not found or not active: " + user;
        }

        // A fresh token is issued for the target user, and the returned link logs in as that user.
        String token = WebUtils.createToken(user);

        String origin=null;
        if(jsonObject!=null && jsonObject.has("origin")){
            origin=jsonObject.getString("origin");
        }else{
            origin=request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        }
        String path = origin + "/console/#/home?token=" + token;
        return MessagesHolder._x("open_new_browser") + ": <br/>" + path;
    }

    private String toDateDesc(long time) {

        // Converts epoch milliseconds to the shared date-time-with-seconds text used in every
        // table here.
        return QueryUtils.dateTimeSecondDashFormatter.get().format(new Date(time));
    }

    /**
     * 生成用户信息列表
     * @param name 用户名称，多个用逗号分隔，如果不传，则从缓存中扫描所有已缓存的用户
     * @return 返回用户信息列表
     * @throws Exception 抛出异常
     */
    private List<UserInfo> generateUserInfoList(String name) throws Exception {

        List<UserInfo> userInfoList = new ArrayList<>();

        StringBuilder stringBuilder = new StringBuilder();
        // Only active users are returned in the name branch; the Redis branch applies no such
        // filter.
        stringBuilder.append("select id,name from users where isactive = 'Y' ");

        if (Validator.isNotNull(name)) {

            // The comma-split names become the values of an IN list, one bound parameter each.
            String[] excludeNames = name.split(",");
            stringBuilder.append(" and name in (");
            int length = excludeNames.length;
            for (int i = 0; i < length; i++) {

                stringBuilder.append("?").append(",");
            }
            // Drops the trailing comma after the last placeholder, so "a,b" yields "in (?,?)".
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            stringBuilder.append(")");

            Connection connection = null;
            try {

                DataSource dataSource = Database.getInstance().getDefaultDataSource();
                connection = dataSource.getConnection();
                // Auto-commit is switched off here and restored in finally after the commit,
                // before the connection is closed.
                connection.setAutoCommit(false);

                try (
                    PreparedStatement preparedStatement = connection.prepareStatement(
                        stringBuilder.toString())) {
                    // 绑定用户名参数
                    for (int i = 0; i < length; i++) {

                        // Each name is trimmed when bound, so "a, b" matches "b"; a name given
                        // twice still returns that user once.
                        preparedStatement.setString(i + 1, excludeNames[i].trim());
                    }
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {

                            // Only id and name are filled; other UserInfo fields stay unset for
                            // callers.
                            Long userId = resultSet.getLong(1);
                            String userName = resultSet.getString(2);
                            UserInfo userInfo = new UserInfo();
                            userInfo.setId(userId);
                            userInfo.setName(userName);
                            userInfoList.add(userInfo);
                        }
                    }
                }
            } catch (Exception exception) {

                connection.rollback();
                throw exception;
            } finally {

                if (!Objects.isNull(connection)) {

                    connection.commit();
                    connection.setAutoCommit(true);
                    connection.close();
                }
            }
        } else {

            Jedis jedis = null;
            try {

                jedis = WebUtils.getJedis();
                String pattern = String.format("lifecycle:user:info:basic:%s", "*");
                ScanParams scanParams = new ScanParams();
                // The count is only a hint to Redis about how many keys to examine per SCAN call,
                // not a cap on results.
                scanParams.count(1000);
                scanParams.match(pattern);
                String cursor = "0";
                String key = null;

                // SCAN is iterated until the server returns cursor "0"; a key may appear more than
                // once, so the list can hold duplicate ids.
                do {

                    ScanResult<String> scanResults = jedis.scan(cursor, scanParams);
                    cursor = scanResults.getCursor();
                    List<String> scanResult = scanResults.getResult();

                    for (int index = 0, size = scanResult.size(); index < size; index++) {

                        key = scanResult.get(index);
                        UserInfo userInfo = new UserInfo();
                        String[] params = key.split(":");
                        // The id is the last colon-separated segment of the key; names are not set
                        // in this branch, so name stays null.
                        userInfo.setId(Long.parseLong(params[params.length - 1]));
                        userInfoList.add(userInfo);
                    }
                } while (!"0".equals(cursor));
            } catch (Exception e) {

                throw e;
            } finally {

                if (!Objects.isNull(jedis)) {

                    jedis.close();
                }
            }
        }

        return userInfoList;
    }

    @Override
    public String getHelp(Locale locale) {

        return help;
    }
}
