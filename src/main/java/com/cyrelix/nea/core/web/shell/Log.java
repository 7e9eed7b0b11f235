/*
 * Runs the log shell command, which issues passcodes, lists or reloads log hosts, and otherwise
 * opens a live log-listening session. One JSONObject reply is passed through the private helpers,
 * and each caller returns as soon as the reply is non-empty. The steps run in a fixed order:
 * passcode issuing first, then argument pairing, the passcode check, log configuration checks, the
 * host-only subcommands, host validation and token collection. The log consumer service then
 * registers the tokens and hosts and returns a wsToken, which is sent back with the component name
 * "serverLog".
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.StringHolder;

import cn.lannolin.ws.log.cache.ShellLogCacheServiceImpl;
import cn.lannolin.ws.log.configuration.ShellLogHostConfig;
import cn.lannolin.ws.log.consumer.ShellLogConsumerService;
import cn.lannolin.ws.log.consumer.ShellLogConsumerServiceImpl;
import cn.lannolin.ws.log.consumer.config.ShellLogConsumerConfig;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.security.pwd.PwdEncryptor;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.task.util.SpringUtil;
import com.cyrelix.ucenter.util.RedisUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

@Shell(alias = "log", admin = false, help = "<pre>log 监听当前服务+当前session.\n"
                        + "log -h list 查看host列表\n"
                        + "log -h reload 刷新host列表\n"
                        + "log -u [username] -code 给username用户生成的授权码，即passcode\n"
                        + "log -u [username] -h [host] -p [passcode] 监听指定用户username的日志（-p可选）\n"
                        + "log -t [token] -h [host] -p [passcode] 监听指定token日志（-p可选）</pre>")
public class Log extends AbstractShellCmd {

    /**
     * These flag strings are the keys under which option values are stored in paramObj.
     */
    private final String _u = "-u";
    private final String _t = "-t";
    private final String _h = "-h";
    private final String _p = "-p";
    private final String _l = "-l";
    private final String _code = "-code";
    private final String blank_space = " ";
    
    @Override
    protected JSONObject process(String args, JSONObject envObj) throws Exception {
        UserWebImpl userWeb = (UserWebImpl) envObj.get("userweb");
        JSONObject json = new JSONObject();
        String error = null;
        // Collapsing runs of spaces keeps split from producing empty tokens between words; a bare
        // "log" still yields the single token "".
        args = args.replaceAll("[ ]+", " ");
        String arg[] = args.split(" ");
        /**
         * log 监听当前服务+当前session.
         * log -h list 查看host列表
         * log -h reload 刷新host列表
         * log -t [token] -h [host] -p [passcode] 监听指定token日志（-p可选）
         * log -u [username] -code 给username用户生成的授权码，即passcode
         * log -u [username] -h [host] -p [passcode] 监听指定用户username的日志（-p可选）
         */
        json = authCode(json, arg, userWeb);
        // authCode leaves the reply empty unless the input was exactly "-u name -code", so an
        // empty reply means processing continues.
        if (json.length() > 0)
            return json;

        /*将参数中的值组装到JSONObject中*/
        JSONObject paramObj = new JSONObject();
        // A single token can only be "?", another word (both answered with help), or the empty
        // string of a bare "log", which goes on to listen to the current session on the current
        // host.
        if (arg.length == 1) {
            /*特殊判断*/
            if ("?".equalsIgnoreCase(arg[0])) {
                //返回帮助
                json.put("help", getHelp(userWeb.getLocale()));
                json.put("code", -1);
                return json;
            } else if (!"".equalsIgnoreCase(arg[0])) {
                //返回
                json.put("help", getHelp(userWeb.getLocale()));
                json.put("code", -1);
                return json;
            }
        }
        // Tokens are read in flag/value pairs, and a trailing token without a partner is dropped;
        // for example "-t abc -h" stores only {"-t":"abc"}.
        for (int i = 0; arg.length > i+1; i+=2) {
            if (!arg[i].startsWith("-")) {
                json.put("message", "命令格式有误：log ? 可查看命令帮助");
                json.put("code", -1);
                return json;
            }
            paramObj.put(arg[i], arg.length>=i+2 ? arg[i+1] : JSONObject.NULL);
        }

        StringBuilder sb = new StringBuilder();

        /*管理员不校验授权码，可以监听任意用户任意的日志*/
        checkAuth(json, userWeb, paramObj);
        if (json.length() > 0)
            return json;
        // Removing the passcode keeps it from counting as a parameter, so "-h list -p x" still
        // counts as a single "-h" parameter below.
        paramObj.remove(_p);

        Set<String> hostSet;
        ShellLogCacheServiceImpl shellLogCacheService = null;
        // A missing log bean means log listening is switched off, and a consumer config without a
        // message service means its transport type is unset; both cases return an explanatory
        // message with code 0.
        try {
            shellLogCacheService = SpringUtil.getBean(ShellLogCacheServiceImpl.class);
            ShellLogConsumerConfig consumerConfig = SpringUtil.getBean(ShellLogConsumerConfig.class);
            if (consumerConfig.getMQServiceImpl() == null) {
                sb.append("<pre>");
                sb.append("Shell Log: portal.ws-log.enable=true\nbut 'portal.ws-log.type' is not 'rabbitmq || redis'\nplease check the yml properties.");
                sb.append("</pre>");
                json.put("message", sb.toString());
                json.put("code", 0);
                return json;
            }
        } catch (NoSuchBeanDefinitionException ex) {
            sb.append("<pre>");
            sb.append("Shell Log: portal.ws-log.enable=false\nplease check the yml properties.");
            sb.append("</pre>");
            json.put("message", sb.toString());
            json.put("code", 0);
            return json;
        }
        hostSet = shellLogCacheService.logHashKeysHosts();
        int paramObjLength = paramObj.length();

        sb.append("<pre>");
        String host = getParam(paramObj, _h, null);
        ShellLogHostConfig hostConfig = SpringUtil.getBean(ShellLogHostConfig.class);
        String currHost = hostConfig.getHost();
        //log -h [host] 监听指定host日志
        // 只传一个参数的时候执行
        if (paramObjLength == 1) {
            if (paramObj.has(_h)) {
                //log -h list 查看host列表
                //log -h reload 刷新host列表
                paramOneHost(json, sb, host, true, hostSet, currHost);
            }
            //此时if中的没有符合就跳出
            if (json.length() > 0)
                return json;
        }
        if (host == null) {
            host = currHost;
        }
        List<String> hosts = new ArrayList<>();
        //如果和默认的主机不一样 是否单独抽取到监听开关
        if (!"*".equalsIgnoreCase(host)) {
            boolean validHost = false;
            if (hostSet != null && hostSet.size() != 0) {
                for (String item : hostSet) {
                    if (item.equalsIgnoreCase(host)) {
                        validHost = true;
                        break;
                    }
                }
            } else {
                //本地环境 hostSet 为null
                if (currHost.equalsIgnoreCase(host)) {
                    validHost = true;
                }
            }
            if (!validHost) {
                sb.append("请输入正确的host, 查看host列表：log -h list");
                sb.append("</pre>");
                json.put("message", sb.toString());
                json.put("code", 0);
                return json;
            }
            hosts.add(host);
        } else {
            if (hostSet != null && hostSet.size() != 0) {
                for (String item : hostSet) {
                    hosts.add(item);
                }
            } else {
                //本地环境 hostSet 为null
                hosts.add(currHost);
            }
        }

        //======验证用户 session/token/user 合法性
        //如果有 -t 可单独取出来
        String paramToken = getParam(paramObj, _t, null);
        //log -u [username] -h [host] -p [passcode] 监听指定用户username的日志（-p可选）
        String paramUser = getParam(paramObj, _u, null);
        // ----consumer--和session关联关系
        Set<String> ssoTokens = new HashSet<>();
        // This fills ssoTokens in place; a non-empty json means the named user is unknown or has
        // no tokens.
        paramGetTokens(ssoTokens, json, paramToken, paramUser, userWeb, sb);
        if (json.length() > 0)
            return json;

        sb.append(_t).append(blank_space).append(paramToken).append(blank_space);
        sb.append(_h).append(blank_space).append(host).append(blank_space).append("\n\n");
        ShellLogConsumerServiceImpl logShellService = SpringUtil.getBean(ShellLogConsumerServiceImpl.class);
        // The consumer service registers the collected tokens against the chosen hosts and returns
        // the wsToken the client uses to receive the log stream.
        String wsToken = logShellService.createClientSession(ssoTokens, hosts, "serverId");
        sb.append("wsToken:").append(blank_space).append(wsToken);

        sb.append("</pre>");
        json.put("component", "serverLog");
        json.put("wsToken", wsToken);
        json.put("code", 0);
        return json;
    }

    /**
     * Gives defaultValue both when the key is absent and when it holds JSON null, so callers
     * receive either a string or their own default.
     */
    private String getParam(JSONObject paramObj, String paramKey, String defaultValue) {
        return paramObj.has(paramKey) && paramObj.opt(paramKey) != JSONObject.NULL ?  paramObj.optString(paramKey) : defaultValue;
    }

    /**
     * Admins skip this check entirely. For others the plain text is built from the requesting
     * user's own name, pwdRand and today's formatted date, so a passcode only passes for the user
     * it was issued to and only while the formatted date is unchanged. Any runtime error during
     * the check counts as a failure.
     */
    private JSONObject checkAuth(JSONObject json, UserWebImpl userWeb, JSONObject paramObj) throws QueryException, IOException {
        if (!userWeb.isAdmin()) {
            if (!paramObj.has(_p) || paramObj.opt(_p) == JSONObject.NULL ) {
                json.put("message", "<pre>请输入授权码，示例：\nlog -u [user] -p [passcode] 监听指定用户的日志\nlog -t [token] -p [passcode] 监听指定token日志</pre>");
                json.put("code", -1);
                return json;
            }
            // the passcode is PwdEncryptor.encrypt(date, name + pwdRand) of authCode: bcrypt salts each hash, so it is checked, not compared
            String plain = userWeb.getUserName() + userWeb.getUser().getPwdRand(true) + QueryUtils.dateNumberFormatter.get().format(new Date());
            boolean passed;
            try {
                passed = PwdEncryptor.checkPasswordToken(plain, paramObj.optString(_p));
            } catch (RuntimeException e) {
                passed = false;
            }
            if (!passed) {
                json.put("message", "授权码过期或错误");
                json.put("code", -1);
                return json;
            }
        }
        return json;
    }

    private JSONObject authCode(JSONObject json, String[] arg, UserWebImpl userWeb) throws QueryException, IOException {
        // Any input other than exactly three tokens of the form "-u name -code" (flags compared
        // case-insensitively) leaves json empty, so process carries on normally.
        if (!_u.equalsIgnoreCase(arg[0])  || arg.length!=3 || !_code.equalsIgnoreCase(arg[2])) {
            return json;
        }
        if (!userWeb.isAdmin()) {
            json.put("message", "仅管理员才能授权他人.");
            json.put("code", -1);
            return json;
        }

        StringHolder userHolder = new StringHolder();
        ArgParser parser = new ArgParser("");
        parser.addOption("-u %s #user name", userHolder);
        String[] unmatched = parser.matchAllArgs(arg, 0, 0);

        if (Validator.isNull(userHolder.value) && unmatched != null) {
            userHolder.value = unmatched[0];
        }

        User user = SecurityUtils.getUser(userHolder.value);
        // An empty name, an unknown user and the user with id 1 all get the same error.
        if (Validator.isNull(userHolder.value) || user == null || user.getId().intValue() == 1) {
            json.put("message", "请输入正确用户名");
            json.put("code", -1);
        } else {
            // The code depends on the target user's name, their pwdRand and today's formatted
            // date, matching the plain text checkAuth rebuilds when that user runs the command.
            String code = PwdEncryptor.encrypt(QueryUtils.dateNumberFormatter.get().format(new Date()), user.getName() + user.getPwdRand(true));
            json.put("message", code);
            json.put("code", 0);
        }
        return json;
    }

    //log -h list 查看host列表
    //log -h reload 刷新host列表
    private JSONObject paramOneHost(JSONObject json, StringBuilder sb, String host, boolean checkHostFlag, Set<String> hostList, String currHost) {
        // A null host or any value other than list/reload returns json untouched, letting process
        // continue. The only shown caller passes checkHostFlag as true. A null host set prints
        // only the current host, while an empty set prints no hosts.
        if (host == null) {
            return json;
        }
        if (host.equalsIgnoreCase("list")) {
            //获取所有hosts列表
            if (checkHostFlag) {
                if (hostList == null) {
                    sb.append(currHost);
                } else
                    for (String item : hostList) {
                        sb.append(item).append("\n");
                    }
            }
            sb.append("</pre>");
            json.put("message", sb.toString());
            json.put("code", 0);
            return json;
        } else if (host.equalsIgnoreCase("reload")) {
            //重新加载 hosts
            ShellLogConsumerService shellLogConsumerService = SpringUtil.getBean(ShellLogConsumerService.class);
            shellLogConsumerService.reloadHosts();
            sb.append("host reload finished.");
            sb.append("</pre>");
            json.put("message", sb.toString());
            json.put("code", 0);
            return json;
        }
        return json;
    }


    // ----consumer--和session关联关系
    //ssoToken 可关联 多个 session
    //如果前端没传 ssoTokens，就只用当前token，如果有ssoTokens 就只用ssoTokens
    private JSONObject paramGetTokens(Set<String> ssoTokens, JSONObject json, String paramToken, String paramUser, UserWebImpl userWeb, StringBuilder sb) throws QueryException {
        // An explicit -t token is used on its own. Without one, -u collects every token stored for
        // that user. With neither, the current session id is used.
        if (Validator.isNull(paramToken)) {
            //仅仅请求当前进程
            if (Validator.isNull(paramUser)) {
                paramToken = userWeb.getSession().getId();
                ssoTokens.add(paramToken);
            } else {
                User userObj = SecurityUtils.getUser(paramUser);
                if (userObj == null) {
                    sb.append("用户名不存在！");
                    sb.append("</pre>");
                    json.put("message", sb.toString());
                    json.put("code", 0);
                    return json;
                }
                // The stored value is parsed as a JSON array of objects, and each object's "token"
                // field is added to the set.
                JSONArray tokens = new JSONArray(RedisUtil.getTokens(userObj.getId().intValue()));
                tokens.forEach( token -> {
                    JSONObject obj = (JSONObject) token;
                    ssoTokens.add(obj.getString("token"));
                });
                if  (ssoTokens==null || ssoTokens.size() == 0) {
                    sb.append("用户:" + paramUser + " 未登录.");
                    sb.append("</pre>");
                    json.put("message", sb.toString());
                    json.put("code", 0);
                    return json;
                }
            }
        } else {
            ssoTokens.add(paramToken);
        }
        return json;
    }

}
