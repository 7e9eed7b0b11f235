/*
 * Admin shell command that forwards rate-limiting operations for one host to the ws-log consumer
 * service and returns its reply inside a pre block. process rejects non-admins and answers help
 * for a single non-empty token. It then checks that the log cache and a message-queue
 * implementation are configured. After that it either handles the -h list and reload shortcuts or
 * validates a command shaped as "op -h host field value". A host is accepted if it is in the
 * cached host set or equals the local host. The field and value pass unparsed to
 * noticeLimitingOperation.
 */
package com.cyrelix.nea.core.web.shell;

import cn.lannolin.ws.log.cache.ShellLogCacheServiceImpl;
import cn.lannolin.ws.log.configuration.ShellLogHostConfig;
import cn.lannolin.ws.log.consumer.ShellLogConsumerService;
import cn.lannolin.ws.log.consumer.ShellLogConsumerServiceImpl;
import cn.lannolin.ws.log.consumer.config.ShellLogConsumerConfig;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.task.util.SpringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

@Shell(alias = "limiting", admin = true, help = "<pre>" +
		"limiting 限流插件." + "\n" +
		"limiting -h list 查看host列表" + "\n" +
		"limiting -info -h [host]" + "\n" +
		"limiting -reset -h [host]" + "\n" +
		"limiting -stat -h [host] -uri [*] 查看拦截的uri清单" + "\n" +
		"limiting -stat -h [host] -uri [url]" + "\n" +
		"limiting -set -h [host] -limitConcurrent 10" + "\n" +
		"limiting -set -h [host] -maxConcurrent 30" + "\n" +
		"limiting -set -h [host] -timeoutMillis 300000" + "\n" +
		"limiting -set -h [host] -includes /example/ic/.*,/example/ic" + "\n" +
		"limiting -set -h [host] -excludes /example/ec/.*,/example/ec" + "\n" +
		"limiting -set -h [host] -logging [boolean]" + "\n" +
		"limiting -set -h [host] -slowCount [boolean]" + "\n" +
		"limiting -set -h [host] -errorMsg [string]" + "\n" +
		"limiting -set -h [host] -errorUrls /example/ic/.* 拦截时会抛500异常" + "\n" +
		"limiting -add -h [host] -includes /example/ic/.*" + "\n" +
		"limiting -rm -h [host] -includes /example/ic/.*" + "\n" +
		"limiting -add -h [host] -excludes /example/ic/.*" + "\n" +
		"limiting -rm -h [host] -excludes /example/ic/.*" + "\n" +
		"limiting -add -h [host] -errorUrls /example/ic/.*" + "\n" +
		"limiting -rm -h [host] -errorUrls /example/ic/.*" +
		"</pre>")
public class Limiting extends AbstractShellCmd {
	/**
	 * Token constants. The six operation names and _h are matched positionally in process; field
	 * names such as -includes are forwarded as typed.
	 */
	private final String _stat = "-stat";
	private final String _info = "-info";
	private final String _reset = "-reset";
	private final String _set = "-set";
	private final String _add = "-add";
	private final String _rm = "-rm";
	private final String _h = "-h";
	private final String _limitConcurrent = "-limitConcurrent";
	private final String _maxConcurrent = "-maxConcurrent";
	private final String _timeoutMillis = "-timeoutMillis";
	private final String _includes = "-includes";
	private final String _excludes = "-excludes";
	private final String _logging = "-logging";

	private final String blank_space = " ";

	@Override
	protected JSONObject process(String args, JSONObject envObj) throws Exception {
		JSONObject json = new JSONObject();
		// get, unlike opt, throws when envObj has no userweb entry, so a user must always be
		// present here.
		UserWebImpl userWeb = (UserWebImpl) envObj.get("userweb");
		if(!userWeb.isAdmin()) {
			json.put("message", "仅管理员才能使用limiting.");
			json.put("code", -1);
			return json;
		}
		String error = null;
		// Runs of spaces collapse first, so "a  b" gives tokens a and b. An empty args string
		// yields one empty token; it passes the next check and later fails the operation-name test
		// with code -1.
		String[] arg = args.replaceAll("[ ]+", " ").split(" ");
		JSONObject paramObj = new JSONObject();
		// A lone token returns help with code -1, whether it is "?" or any other word such as
		// "-stat". Only the empty token continues.
		if (arg.length == 1){
			if ("?".equalsIgnoreCase(arg[0])) {
				json.put("help", getHelp(userWeb.getLocale()));
				json.put("code", -1);
				return json;
			}else if(!"".equalsIgnoreCase(arg[0])) {
				json.put("help", getHelp(userWeb.getLocale()));
				json.put("code", -1);
				return json;				
			}
		}
		StringBuilder sb = new StringBuilder();
		boolean checkHostFlag = true;
		ShellLogCacheServiceImpl shellLogCacheService = null;
		// A missing bean means the ws-log or limiting feature is disabled. A config without a
		// queue implementation is reported the same way. Both cases return guidance text with code
		// 0 rather than an error code.
		try {
			shellLogCacheService = SpringUtil.getBean(ShellLogCacheServiceImpl.class);
			ShellLogConsumerConfig consumerConfig = SpringUtil.getBean(ShellLogConsumerConfig.class);
			if(consumerConfig.getMQServiceImpl() == null) {
				sb.append("<pre>");
				sb.append("Limiting: portal.ws-log.enable=true\n"
						+ "but 'portal.ws-log.type' is not 'rabbitmq || redis'\n"
						+ "please check the yml properties."
				);
				sb.append("</pre>");
				json.put("message", sb.toString());
				json.put("code", 0);
				return json;
			}
		}catch (NoSuchBeanDefinitionException ex) {
			sb.append("<pre>");
			sb.append("Limiting: portal.ws-log.enable & portal.limiting.enable=false\n"
					+ "please check the yml properties."
			);
			sb.append("</pre>");
			json.put("message", sb.toString());
			json.put("code", 0);
			return json;
		}
		
		sb.append("<pre>");
		ShellLogHostConfig hostConfig = SpringUtil.getBean(ShellLogHostConfig.class);
		String currHost = hostConfig.getHost();
		Set<String> hostSet = shellLogCacheService.logHashKeysHosts();
		
		// When the first token is -h, process returns paramOneHost's json in every case. The
		// operation checks below never see such a command.
		if (_h.equals(arg[0])) {
			paramOneHost(json, sb, arg[1], checkHostFlag, hostSet, currHost);
			if (json != null) {
				return json;
			}
		}
		
		String limitingOperation = arg[0];
		if (!_stat.equals(limitingOperation) &&
				!_info.equals(limitingOperation) &&
				!_reset.equals(limitingOperation) &&
				!_rm.equals(limitingOperation) &&
				!_add.equals(limitingOperation) &&
				!_set.equals(limitingOperation)) {
			json.put("message", "<pre>命令格式有误：limiting ? 可查看命令帮助</pre>");
			json.put("code", -1);
			return json;
		}
		// Reads at most two option pairs, at indexes 1 and 3, and requires each key to start with
		// "-". Example: "-set -h h1 -maxConcurrent 30" has length 5, so i=1 stores -h=h1, then i=3
		// stores -maxConcurrent=30.
		for (int i = 1; arg.length > i + 1 && i < 4; i = i + 2) {
			if (!arg[i].startsWith("-")) {
				json.put("message", "<pre>命令格式有误：log ? 可查看命令帮助</pre>");
				json.put("code", -1);
				return json;
			}
			paramObj.put(arg[i], arg.length >= i + 2 ? arg[i + 1] : JSONObject.NULL);
		}
		// The host comes from position 2, so the command must have at least three tokens with -h
		// host in slots 1 and 2.
		String host = arg[2];
		String field = null;
		String value = null;
		// The field is the fourth token and the value is the fifth. For -set only, later tokens
		// are joined back with single spaces: "-set -h h1 -errorMsg busy try later" gives the
		// value "busy try later". A field with no value sends an empty string; no field leaves
		// both null.
		if (arg.length > 3) {
			field = arg[3];
			if (arg.length > 4) {
				StringBuffer temp = new StringBuffer(arg[4]);
				if (_set.equals(limitingOperation)) {
					for(int j = 5; j < arg.length; j++) {
						temp.append(blank_space).append(arg[j]);
					}
				}
				value = temp.toString();
			} else {
				value = "";
			}
		}
		// Hosts that are neither cached nor local are rejected before anything is sent to the
		// consumer service.
		if (!hostSet.contains(host) && !currHost.equals(host)) {
			json.put("message", "<pre>-h 参数异常，不在列表当中.</pre>");
			json.put("code", -1);
			return json;
		}		
		ShellLogConsumerServiceImpl logShellService = SpringUtil.getBean(ShellLogConsumerServiceImpl.class);
		// The consumer's reply text is placed as-is inside the pre block.
		String result = logShellService.noticeLimitingOperation(limitingOperation, host, field, value);
		sb.append(result);

		sb.append("</pre>");
		json.put("message", sb.toString());
		json.put("code", 0);
		return json;
	}

	@SuppressWarnings("unused")
	private String getParam(JSONObject paramObj, String paramKey, String defaultValue) {
		if (paramObj.has(paramKey) && paramObj.opt(paramKey) != JSONObject.NULL) {
			return paramObj.optString(paramKey);
		}
		return defaultValue;
	}

	/**
	 * For non-admins, marks json with an admin-only error and code -1. Either way the same
	 * instance is returned, so callers must read its code to tell the outcomes apart.
	 */
	private JSONObject checkAuth(JSONObject json, UserWebImpl userWeb) throws QueryException, IOException {
		if(!userWeb.isAdmin()) {
			json.put("message", "<pre>仅管理员可操作!</pre>");
			json.put("code", -1);
			return json;
		} else {
			return json;
		}
	}

	/**
	 * "list" appends each cached host on its own line, or the current host when the set is null,
	 * then closes the pre block. With checkHostFlag false it writes no hosts. "reload" asks the
	 * consumer service to reload hosts. Both write code 0; any other value leaves json untouched.
	 */
	private JSONObject paramOneHost(JSONObject json, StringBuilder sb, String host, boolean checkHostFlag, Set<String> hostList, String currHost){
		if (host == null) {
			return json;
		}
		if (host.equalsIgnoreCase("list")) {
			if (checkHostFlag == true) {
				if (hostList == null) {
					sb.append(currHost);
				} else {
					for (String item : hostList) {
						sb.append(item).append("\n");
					}
				}
			}
			sb.append("</pre>");
			json.put("message", sb.toString());
			json.put("code", 0);
			return json;
		}else if (host.equalsIgnoreCase("reload")) {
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

	/**
	 * Collects SSO tokens into ssoTokens. With no token given, it uses the caller's session id, or
	 * for a named user every listed token whose user:id: key still exists. With a token given, it
	 * accepts "*" or a live token. Failures write a message with code 0 and return early.
	 */
	private JSONObject paramGetTokens(Set<String> ssoTokens, JSONObject json, String paramToken, String paramUser, UserWebImpl userWeb, StringBuilder sb) throws QueryException {
		if(Validator.isNull(paramToken)) {
			if(Validator.isNull(paramUser)) {
				paramToken = userWeb.getSession().getId();
				ssoTokens.add(paramToken);
			} else {
				User userObj = SecurityUtils.getUser(paramUser);
				if(userObj == null) {
					sb.append("用户名不存在！");
					sb.append("</pre>");
					json.put("message", sb.toString());
					json.put("code", 0);
					return json;
				}
				// 查找该用户有效的token列表
				List<String> userTokenSet = RedisUtils.lrange("user:token:" + userObj.getId(), 0L, -1L);
				if(userTokenSet == null || userTokenSet.size() == 0){
					sb.append("用户:" + paramUser + " 未登录.");
					sb.append("</pre>");
					json.put("message", sb.toString());
					json.put("code", 0);
					return json;
				}
				for(String ssoTokenItem : userTokenSet) {
					// Double quotes are removed from each list entry before it is used as a key
					// suffix.
					String tempToken = ssoTokenItem.replaceAll("\"", "");
					if(RedisUtils.existsKey("user:id:" + tempToken)) {
						ssoTokens.add(tempToken);
					}
				}
			}
		} else {
			if (!"*".equalsIgnoreCase(paramToken) && !RedisUtils.existsKey("user:id:" + paramToken)) {
				sb.append("token 已失效！");
				sb.append("</pre>");
				json.put("message", sb.toString());
				json.put("code", 0);
				return json;
			}
			ssoTokens.add(paramToken);
		}

		return json;
	}
}
