/*
 * Prepares each request's context: it resets debug state, sets a log cache size, a trace id and
 * the character encoding, and resolves the session token through PortalHttpSessionHelper. The
 * token's user-center login state is checked, and a stale token's Redis session is cleared.
 * Logging MDC keys are filled, and the request is wrapped. A proxy user may replace the session
 * user, via the users_proxy table with a Redis cache. The chosen UserWebImpl sits in a
 * thread-local for the static getUserWeb until the finally block clears everything. Static helpers
 * fetch user-center login data remotely with retries, or from Redis by token.
 */
package com.cyrelix.nea.core.control.web.filter;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.TokenStateEnum;
import cn.lannolin.ucenter.manager.UserManager;
import cn.lannolin.ucenter.service.UCenterBaseService;

import com.cyrelix.nea.core.control.web.PortalHttpSessionHelper;
import com.cyrelix.nea.core.control.web.SessionUtils;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.control.web.filter.dto.HttpUtils;
import com.cyrelix.nea.core.control.web.filter.dto.ResponseMsg;
import com.cyrelix.nea.core.control.web.filter.dto.UserCenterLogin;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.AdSqlUtils;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.DebugContextHolder;
import com.cyrelix.nea.core.util.JsonUtil;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.core.util.RedisUtils;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Sequences;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;
import com.cyrelix.ucenter.context.ApplicationContextHolder;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;

import redis.clients.jedis.Jedis;

/**
 * 会话过滤器：处理 Token 并准备当前用户上下文
 *
 */
public class CustomerHttpSessionFilter implements Filter {

  private static Logger logger  = LoggerFactory.getLogger(CustomerHttpSessionFilter.class);

  private static Boolean hasSkywalking = null;
  protected String encoding = "UTF-8";
  protected FilterConfig filterConfig = null;
  /**
   * When true, the configured encoding is applied even if the request already declares one; when
   * false, only requests with no encoding get it.
   */
  protected boolean ignore = true;

  public static final String USERCENTER = "usercenter:";
  /**
   * Set by doFilter before the chain runs and removed in its finally block, so getUserWeb returns
   * null outside a filtered request unless setUserWeb was called.
   */
  private static final ThreadLocal<UserWebImpl> userWebThreadLocal = new ThreadLocal();

  /**
   * Take this filter out of service.
   */
  public void destroy() {
    this.encoding = null;
    this.filterConfig = null;
  }

  /**
   * Select and set (if specified) the character encoding to be used to interpret
   * request parameters for this request.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
          throws IOException, ServletException {

    //应该在doFilter开始时就重置
    DebugContextHolder.resetDebugContext();
    // A missing header falls back to -1, as does any negative value. Production then gets 0; other
    // environments get portal.log.cachesize, or 10 if that is unset. A header of "5" gives 5.
    int logSize = Tools.getInt(((HttpServletRequest)request).getHeader("logsize"),-1);
    if (logSize < 0){
        if (ConfigValues.PRODUCTION_ENV) {
            logSize = 0;
        }else{
            logSize = ConfigValues.get("portal.log.cachesize",10);
        }
    }
    DebugContextHolder.getDebugContext().setLogCachesize(logSize);

    addTraceId();


    //指定字符编码
    if (ignore || request.getCharacterEncoding() == null) {
      String encoding = selectEncoding(request);
      if (encoding != null){
        request.setCharacterEncoding(encoding);
      }
    }
    String token = "";
    String username = "";
    String ip = "";
    PortalHttpSessionHelper helper = null;
    helper = new PortalHttpSessionHelper((HttpServletRequest)request,(HttpServletResponse)response);
    PortalHttpRequestWrapper requestWrapper = new PortalHttpRequestWrapper((HttpServletRequest)request,helper);
    token = helper.getToken();
    // An absent login info, or a token whose state is not LIVING, clears the token's Redis
    // session. Processing still continues, and any login info that is present is still used to
    // revise the user info, which may replace the token.
    if(token != null){
      //校验token
      UserLoginInfo userLoginInfo = UserManager.getUserLoginInfo();
      if (Objects.isNull(userLoginInfo) || !TokenStateEnum.LIVING.getState().equals(userLoginInfo.getTokenInfo().getState()) ) {
        SessionUtils.clearRedisTokenSession(token);
      }
      if (userLoginInfo != null) {
        userLoginInfo.setUCenterBaseService(ApplicationContextHolder.getBean(UCenterBaseService.class));

        //填充userInfo内容
        token = helper.reviseUserInfo(userLoginInfo);
      }
      // Only a result of exactly two values fills username and ip; otherwise both stay as empty
      // strings.
      List<String> attrs = helper.fastGetAttrs("userName","hostIP");
      if(attrs != null && attrs.size() == 2){
        username = attrs.get(0);
        ip = attrs.get(1);
      }
    }else{
      username = "guest";
    }
    // ip starts as "", so the client address is used only when the helper returned a null hostIP.
    if(ip == null){
      ip = SessionUtils.getClientAddress((HttpServletRequest)request);
    }
    MDC.put("sid",token == null ? "" : token);
    MDC.put("ip",ip);
    MDC.put("user",username == null ? "" : username);
    MDC.put("tn",Thread.currentThread().getName());
    try{
      requestWrapper.getSession();
      MDC.put("user",helper.getUserWeb().getUserName());
      helper.getUserWeb().setDataSource(helper.getSchema());
      // The proxy user, if any, becomes the thread-local user and gets the debug flag, while the
      // MDC user and the locale come from the helper's own user.
      UserWebImpl userWeb = processProxyUser(helper);
      userWebThreadLocal.set(userWeb);
      processHeader((HttpServletRequest)request,userWeb);
      LocaleContextHolder.setLocale(helper.getUserWeb().getLocale(),true);
      MDC.put("ds", Database.getInstance().getLocalThreadSchema());
      chain.doFilter(requestWrapper, response);


    }finally{
      MDC.remove("sid");
      MDC.remove("tn");
      MDC.remove("ip");
      MDC.remove("user");
      MDC.remove("ds");
      MDC.remove("traceId");
      requestWrapper.saveChangedState();
      userWebThreadLocal.remove();
      DebugContextHolder.resetDebugContext();
    }
  }

  private void processHeader(HttpServletRequest request, UserWebImpl userWeb) {
    // Read again on every request, so debug is off unless this request sends a true "debug"
    // header.
    boolean isDebug = Tools.getBoolean(request.getHeader("debug"), false);
    if (userWeb != null) {
      userWeb.setDebug(isDebug);
    }
  }

  /**
   * 处理代理用户
   *
   * @param helper
   * @return
   */
  private UserWebImpl processProxyUser(PortalHttpSessionHelper helper) {
    // Skips the lookup entirely when the schema has no users_proxy table. Otherwise Redis is
    // consulted first, and the database only when the key is absent. Any failure becomes a
    // RuntimeException with a localized message, and the Jedis connection is closed either way.
    boolean skip = skipProxy(helper);
    if (skip) {
      return helper.getUserWeb();
    }
    String redisKey = getUserProxyRedisKey(helper);
    Jedis jedis = null;
    try {
      jedis = WebUtils.getJedis();
      Boolean exists = jedis.exists(redisKey);
      if (exists) {
        //缓存中存在就直接返回
        return getCacheUserProxy(jedis, redisKey, helper);
      }
      //如果不存在就查出来
      return queryUserProxy(jedis, redisKey, helper);
    } catch (Exception e) {
      logger.error("处理代理对象出现异常,异常是：", e);
      throw new RuntimeException(MessagesHolder._x("process_proxy_user_error"));
    } finally {
      if (null != jedis) {
        jedis.close();
      }
    }

  }

  /**
   * 处理用户代理查询
   *
   * @param jedis
   * @param redisKey
   * @param helper
   * @return
   * @throws NDSException
   */
  private UserWebImpl queryUserProxy(Jedis jedis, String redisKey, PortalHttpSessionHelper helper) throws NDSException {
    UserWebImpl userWeb = helper.getUserWeb();
    try (Connection conn = QueryEngine.getInstance().getConnection(helper.getSchema())) {
      List idList = QueryEngine.getInstance().doQueryList("SELECT up.USER_ID  FROM \n" +
              "users_proxy up JOIN users us \n" +
              "ON up.name = us.NAME AND up.ISACTIVE = us.ISACTIVE \n" +
              "WHERE us.id= ?\n" +
              "AND us.isactive = 'Y'\t", new Object[]{userWeb.getUserId()}, conn);
      // An empty string is cached for users without a proxy, so the next request finds the key and
      // getCacheUserProxy returns the original user.
      if (CollectionUtils.isEmpty(idList)) {
        //为空 ,说明没有,直接返回原来的 userweb
        jedis.set(redisKey, "");
        return userWeb;
      }
      // When several proxy rows match, only the first returned id is used; an id that does not
      // parse becomes 0.
      String id = idList.get(0).toString();
      User user = SecurityUtils.getUser(Tools.getInt(id, 0));
      UserWebImpl newInstance = UserWebImpl.newInstance(user);
      newInstance.setSessionAttr(helper.getToken(), helper.getHostIP());
      newInstance.setDataSource(helper.getSchema());
      String json = JsonUtil.writeValueAsString(newInstance);
      // The proxy user is cached as JSON with no expiry argument, carrying the token and host IP
      // of the request that built it.
      jedis.set(redisKey, json);
      return newInstance;
    } catch (Exception e) {
      logger.error("处理代理对象出现异常,异常是：", e);
      throw new NDSException(MessagesHolder._x("process_proxy_user_error"));
    }
  }

  /**
   * 从缓存中获取用户代理
   *
   * @param jedis
   * @param redisKey
   * @param helper
   * @return
   */
  private UserWebImpl getCacheUserProxy(Jedis jedis, String redisKey, PortalHttpSessionHelper helper) {
    UserWebImpl userWeb = helper.getUserWeb();
    String json = jedis.get(redisKey);
    // An empty cached value means there is no proxy. Otherwise the stored token and host IP are
    // overwritten with the current request's values.
    if (StringUtils.isNotBlank(json)) {
      UserWebImpl newUw = JsonUtil.readValue(json, UserWebImpl.class);
      newUw.setSessionAttr(helper.getToken(), helper.getHostIP());
      return newUw;
    }
    return userWeb;
  }

  /**
   * 获取用户代理在redis中的Key  格式为：’DataBase名称:userProxy:userId:‘
   *
   * @param helper
   * @return
   */
  private String getUserProxyRedisKey(PortalHttpSessionHelper helper) {
    // Example: schema "erp" and user id 7 give "erp:userProxy:7:".
    UserWebImpl userWeb = helper.getUserWeb();
    int userId = userWeb.getUserId();
    StringBuffer sb = new StringBuffer();
    sb.append(helper.getSchema());
    sb.append(":");
    sb.append("userProxy");
    sb.append(":");
    sb.append(userId);
    sb.append(":");
    return sb.toString();
  }

  /**
   * 判断是否需要不需要代理
   *
   * @param helper
   * @return
   */
  private boolean skipProxy(PortalHttpSessionHelper helper) {
    // Returns false only when the users_proxy table is found; a null result or a logged exception
    // both skip proxying.
    try {
      Table usersProxy = TableManager.getInstance(helper.getSchema()).getTable("users_proxy");
      if (null != usersProxy) {
        return false;
      }
    } catch (Exception e) {
      logger.error("获取表异常,异常是:", e);
    }
    return true;
  }


  private void addTraceId(){
    // Example: thread 42 and sequence value 1001 give traceId "42:1001".
    MDC.put("traceId",Thread.currentThread().getId()+":"+ Sequences.getNextID("traceId"));
  }

  public FilterConfig getFilterConfig() {
    return this.filterConfig;
  }

  public void setFilterConfig(FilterConfig filterConfig) {
    try {
      this.init(filterConfig);
    } catch (ServletException e) {
      e.printStackTrace();
    }
  }
  public void init(FilterConfig filterConfig) throws ServletException {
    this.filterConfig = filterConfig;
    this.encoding = filterConfig.getInitParameter("encoding");
    String value = filterConfig.getInitParameter("ignore");
    // "true" or "yes" in any case, or a missing parameter, means true; any other value, such as
    // "no", means false.
    if (value == null)
      this.ignore = true;
    else if (value.equalsIgnoreCase("true"))
      this.ignore = true;
    else if (value.equalsIgnoreCase("yes"))
      this.ignore = true;
    else
      this.ignore = false;

  }

  protected String selectEncoding(ServletRequest request) {
    return this.encoding;
  }

  public static UserWebImpl getUserWeb() {
    return userWebThreadLocal.get();
  }

  public static void setUserWeb(UserWebImpl usrWeb) {
    userWebThreadLocal.set(usrWeb);
  }


  public static String getSessionKey(HttpServletRequest request) {
    // getSession() creates a session when the request has none, so this always returns an id.
    return request.getSession().getId();
  }


  /**
   * 获取用户中心登录信息
   *
   * @param token
   * @return
   */
    public static UserCenterLogin getUserCenterLoginInfo(String token) {
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        String checkTokenUrl = null;
        try {
            // The check URL comes from an AD SQL entry when token validation is enabled, and
            // otherwise from the config URL plus "/user/token". A failed lookup leaves it null,
            // and the method then returns null without validating.
            if (new Boolean(com.cyrelix.config.Constant.isValToken)) {
                checkTokenUrl = AdSqlUtils.getADSQL(com.cyrelix.config.Constant.valTokenUrl,false);
            }else {
              checkTokenUrl = com.cyrelix.config.Constant.configUrl+"/user/token";
            }
            logger.info("远程校验token合法性：checkTokenUrl = {}", checkTokenUrl);
        } catch (Exception e1) {
            logger.error(e1.getMessage(),e1);
        }
        if (Validator.isNull(checkTokenUrl)) {
            logger.warn("usercenter_check_token不存在，token忽略校验");
            return null;
        }
        String url = HttpUtils.buildGetParam(checkTokenUrl, map);
        ResponseMsg<UserCenterLogin> respMsg = null;
        int tryCount = 3;
        // Up to three attempts are made, and the loop stops at the first parseable response even
        // if its code is not ok.
        for (int i = 1; i <=tryCount; i++) {
            try{
                String resp = null;
                JSONObject result = HttpUtils.sendGet(url);
                if (result != null) {
                    resp = result.toString();
                }
                respMsg = getRespMsg(resp);
                if(respMsg != null){
                    break;
                }
                logger.error("远程校验Token失败");
            }catch (Exception e){
                logger.error("远程校验Token失败,msg:"+e.getMessage(),e);
            }
            try {
                // A failed attempt waits i seconds before the next, including after the third, so
                // failures cost up to 1+2+3 = 6 seconds.
                Thread.sleep(i * 1000);
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            }
        }
        if (respMsg == null) {
            logger.error("远程校验Token失败");
            return null;
        }
        // A response that parsed but is not ok, or that has no body, yields null just like a
        // failed call.
        if (!respMsg.isOk()) {
            logger.error("远程校验Token失败,code:"+respMsg.getCode()+",msg:"+respMsg.getMsg());
            return null;
        }
        if (respMsg.getBody() == null) {
            logger.error("远程校验Token失败");
            return null;
        }
        return respMsg.getBody();
    }


  /**
   * 获取返回结果
   * @param resp
   * @return
   */
  public static ResponseMsg<UserCenterLogin> getRespMsg(String resp){
    if(resp == null){
      return null;
    }
    try{
      JSONObject jsonObject = new JSONObject(resp);
      ResponseMsg<UserCenterLogin> msg = new ResponseMsg<>();
      // code and msg are required, and a missing one throws JSONException, which yields null. A
      // missing body leaves the body null, which getUserCenterLoginInfo rejects.
      msg.setCode(jsonObject.getString("code"));
      msg.setMsg(jsonObject.getString("msg"));
      JSONObject jsonObject2 = jsonObject.optJSONObject("body");
      if(jsonObject2 != null){
        UserCenterLogin login = UserCenterLogin.convert(jsonObject2);
        msg.setBody(login);
      }
      return msg;
    }catch (JSONException e){
      e.printStackTrace();
    }
    return null;
  }

    /**
     * 获取缓存用户信息
     *
     * @param token
     * @return
     */
    public static UserCenterLogin getRedisCacheUserInfo(String token) {
        if(token == null){
            return null;
        }
        //根据token到redis中看当前登录用户是否超时
        String loginStr = RedisUtils.getString(USERCENTER + token);
        if (loginStr != null) {
            try {
                return UserCenterLogin.convert(new JSONObject(loginStr));
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return null;
    }


}
