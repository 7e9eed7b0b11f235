/*
 * Authenticates a web login request and returns a ValueHolder that names the next screen (license,
 * fail or success) with either a message and code or the logged-in user. execute checks the
 * license first, copies the request headers into a map, and consumes one-shot CSRF and
 * verification-code session attributes. It then normalizes the username's case and takes
 * credentials either from the form or from a remember-me cookie. Before SecurityUtils.authenticate
 * runs, checkServerLimitedByArea can reject users whose area does not match this server's
 * patterns, which it reads through getValueFromADSQLAsJSON. Every failure path leaves a code in
 * auth that becomes a localized message.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.CAClient;
import com.cyrelix.nea.core.control.web.PortalHttpSessionHelper;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.security.auth.AuthException;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.CookieKeys;
import com.cyrelix.nea.core.util.CookieNotSupportedException;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.EncryptUtils;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.nea.util.Validator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Command {

    private static int shouldCheckUSBKey=0;
    private int usbkeyMethod=1;
    private String rcpURL=null;

    public Login(){
        rcpURL=ConfigValues.get("app.url.rcp");
    }




    @Override
    public boolean internalTransaction(DefaultWebEvent event) {
        return false;
    }

    @Override
    public ValueHolder execute(DefaultWebEvent event) throws RemoteException, NDSException {

        // A missing request aborts with AuthException fail type 1 instead of returning a fail
        // ValueHolder, so the caller receives the exception.
        HttpServletRequest req = event.getContext().getHttpServletRequest();
        if (req == null) {
            logger.error("Fail to find HttpServletRequest in event");
            throw new AuthException("not find HttpServletRequest in event", 1);
        }

        ValueHolder vh = new ValueHolder();
        // An invalid license returns before any credential is read, with code -1 and the license
        // screen.
        if (!CAClient.getInstance().isLicenseValid()) {
            vh.put("message", CAClient.getInstance().getLicenseStatus().toString());
            vh.put("code", "-1");
            vh.put("next-screen", "license");
            return vh;
        }

        // Collects every header's values under its name as a String array. The same map also gets
        // the remote address, host and server verification code under extra keys and is handed to
        // authenticate.
        Map headerMap = new HashMap();
        Enumeration enu1 = req.getHeaderNames();
        while (enu1.hasMoreElements()) {
            String name = (String) enu1.nextElement();
            Enumeration enu2 = req.getHeaders(name);
            List headers = new ArrayList();
            while (enu2.hasMoreElements()) {
                String value = (String) enu2.nextElement();
                headers.add(value);
            }
            headerMap.put(name, headers.toArray(new String[0]));
        }

        Map parameterMap = req.getParameterMap();
        HttpSession ses=req.getSession();
        headerMap.put("remote_address",req.getRemoteAddr());
        headerMap.put("remote_host",req.getRemoteHost());

        String serverValidCode = (String) ses.getAttribute("com.cyrelix.nea.core.control.web.ValidateMServlet");
        // The server-side verification code is removed at once, so a generated code serves at most
        // one login attempt.
        ses.removeAttribute("com.cyrelix.nea.core.control.web.ValidateMServlet");

        headerMap.put("com.cyrelix.nea.core.control.web.ValidateMServlet", serverValidCode);
        int auth = -1;
        String message = null;


        String tokenId = (String) req.getSession().getAttribute("csrf.token_id");
        String tokenValue = (String) req.getSession().getAttribute("csrf.token_value");
        String tokenPassword = (String) req.getSession().getAttribute("csrf.token_password");

        boolean csrfFailed = false;
        // tokenId names the request parameter that must carry tokenValue, and the check runs only
        // when a token was issued in the session. Whether it passes or fails, all three token
        // attributes are cleared, so each token is single-use.
        if (Validator.isNotNull(tokenId)) {
            if (Validator.isNull(tokenValue) ||
                !tokenValue.equals(req.getParameter(tokenId))) {
                auth = -1;
                message = SecurityUtils.parseAuthCode(auth, req.getLocale());
                vh.put("message", message);
                vh.put("code", auth);
                vh.put("next-screen", "fail");
                csrfFailed = true;
            }

            req.getSession().removeAttribute("csrf.token_id");
            req.getSession().removeAttribute("csrf.token_value");
            req.getSession().removeAttribute("csrf.token_password");
        }
        // a failed csrf token check must not go on to authentication
        if (csrfFailed) {
            return vh;
        }

        // The password may arrive under a per-session parameter name; without one, the j_password
        // parameter is read.
        if (Validator.isNull(tokenPassword)) {
            tokenPassword = "j_password";
        }

        String username = req.getParameter("j_username");
        String password = req.getParameter(tokenPassword);

        if (Validator.isNotNull(username)) {
            username = username.trim();
            // When names are case-insensitive, the stored spelling replaces the typed one. For
            // example, ' admin ' is trimmed to 'admin', matched by upper(name)='ADMIN', and
            // becomes 'Admin' if that is the stored name. With no match, the trimmed input is
            // kept.
            if (!ConfigValues.get("fair.username_case_sensitive", false)) {//处理大小写差异
                String dbName = (String) QueryEngine.getInstance().doQueryOne(
                        "select name from users where upper(name)=?", new Object[] {username.toUpperCase()});
                if (Validator.isNotNull(dbName)) {
                    username = dbName;
                }
            }
        }

        // only names are logged, values may hold passwords, cookies or codes
        logger.debug("headers:" + headerMap.keySet());
        logger.debug("parameters:" + parameterMap.keySet());

        boolean isAutoLogin = false;
        User user=null;
        if (auth != 0) {
            try {
                // Throws CookieNotSupportedException when the client lacks cookie support, and
                // that exception maps to fail code 12 below.
                CookieKeys.validateSupportCookie(req);
                // With neither field submitted, the login comes from a remember-me cookie whose
                // second element is decrypted with the system key. isAutoLogin then stops cookies
                // and a session token from being issued again. If either part is missing, fail
                // type 8 is raised.
                if (Validator.isNull(username) && Validator.isNull(password)) {
                    String[] credentials = SecurityUtils.fetchLoginFromCookie(event.getContext().
                            getHttpServletRequest());
                    if (credentials != null) {
                        username = credentials[0];
                        password = EncryptUtils.decrypt( WebUtils.getSystemKey(),credentials[1]);
                        logger.debug("password decrypted:******, user:"+username);
                        isAutoLogin = true;
                    }
                    if (Validator.isNull(username) || Validator.isNull(password)) {
                        throw new AuthException(8);
                    }
                } else {//手动输入user/password

                    // The verification code is compared case-insensitively, and only when the
                    // session held one. A submitted value equal to the fixed literal is logged as
                    // a stale session; both it and a mismatch raise fail type 9.
                    if (serverValidCode!=null){
                        String userValidCode = req.getParameter("verifyCode");
                        if ("ABCDEFG".equalsIgnoreCase(userValidCode)){
                            logger.warn("use invalid(overdue) session");
                            throw new AuthException(9);
                        }
                        if (!serverValidCode.equalsIgnoreCase(userValidCode)) {
                            throw new AuthException(9);
                        }
                    }

                }
                // Runs before authenticate, so an area mismatch rejects the user without checking
                // the password; its NDSException lands in the generic catch.
                checkServerLimitedByArea(username);

                logger.debug("j_username:" + username + ", password=******, password str");

                // A return of 0 means success. headerMap also carries results back, and the User
                // is read from its 'user' key.
                auth = SecurityUtils.authenticate(username, password, headerMap, parameterMap);
                if (auth == 0) {
                    user=(User) headerMap.get("user");
                    // Only manual logins write the credential cookies and create a portal session
                    // token. Remember-me applies only when the configuration flag is on and the
                    // rememberme parameter equals true.
                    if (!isAutoLogin) {//用户手动输入登录
                        //将用户名/密码通过cookie信息存放


                        SecurityUtils.addCookies(req, event.getContext().getHttpServletResponse(), username, password,
                                ConfigValues.SECURITY_REMEMBER_ME && "true".equals(req.getParameter("rememberme")));

                        PortalHttpSessionHelper sessionHelper=new PortalHttpSessionHelper(req,event.getContext().getHttpServletResponse());
                        sessionHelper.createSession(user.getId());
                        logger.debug("create token cookie for user:"+user.getId()+" with token:"+sessionHelper.getToken());
                    }

                }
            }
            catch (AuthException ae) {
                logger.debug(ae.getMessage(), ae);
                auth = ae.getFailType();
            }
            catch (CookieNotSupportedException cse) {
                auth = 12;
            }
            catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                message = ex.getMessage();
            }
        }
        if (auth == 0) {
            vh.put("user", user);
            vh.put("real_login_name", username);

            // Names the nea.user business bean in UpdateModelList for the caller to update after
            // login.
            Vector v = new Vector();
            //add the nea.user business bean
            v.addElement("nea.user");
            vh.put("UpdateModelList", v);

            vh.put("next-screen", "success");


            //rest API - 准备返回数据
            JSONObject restResult=new JSONObject();
            // A failure reading the hash is only logged, so the login still succeeds and
            // restResult is simply absent.
            try {

                String pwdhash= QueryEngine.getInstance().doQueryString("select passwordhash from users where id=?",new Object[]{user.getId()});
                restResult.put("secretkey",pwdhash);
                vh.put("restResult",restResult);
            }catch(Exception e){
                logger.error("fail to read passwordhash from user id="+user.getId(),e);
            }

            logger.info("User " + user.getName() + " logged in at " + new Date() +
                        " , from machine:" + req.getRemoteAddr());
        }
        else {

            // A -1 with a message comes from the generic catch and is translated as custom text.
            // Every other code, including -1 without a message, is mapped by parseAuthCode.
            if (auth == -1 && Validator.isNotNull(message)) {
                //  自定义消息处理
                message = MessagesHolder.getInstance().translateMessage(message, req.getLocale());
            }
            else {
                message = SecurityUtils.parseAuthCode(auth, req.getLocale());
            }
            vh.put("message", message);
            vh.put("code", auth);
            vh.put("next-screen", "fail");
        }
        return vh;
    }

    /*
* 根据用户地区限制可登录的服务器
*/
    protected void checkServerLimitedByArea(String userName) throws Exception {
        // Rejects a user whose area does not fit this server, but only when server.id is set and
        // fair.is_server_limited_by_area is on. The server_limit_by_area object holds, under the
        // server id, an array of regular expressions. Login passes when any pattern matches the
        // whole area name, for example East.* accepts East01, and fails with NDSException when
        // none does. A user with no area, a missing configuration row or no entry for this server
        // is let through.
        String serverId = ConfigValues.get("server.id");
        if (Validator.isNull(serverId)) {
            return;
        }

        if (ConfigValues.get("fair.is_server_limited_by_area", false)) {//配置开启时才启用该功能
            Connection conn = null;


            // Both queries share this connection, which is closed in finally with any close error
            // ignored.
            conn = QueryEngine.getInstance().getConnection();
            try {

               //检查该用户地区是否合规
               String areaCode= (String)QueryEngine.getInstance().doQueryOne("select c.name from users u,c_area c where c.id=u.c_area_id and u.name=?",
                        new Object[]{userName}, conn);

               if (Validator.isNull(areaCode)){
                   return;
               }

                // 检查区域
                JSONObject svrs = (JSONObject) getValueFromADSQLAsJSON("server_limit_by_area", conn, true);

                if (svrs != null ) {
                    JSONArray rows = svrs.optJSONArray(serverId);
                    if (rows != null) {
                        for (int i = 0; i < rows.length(); i++) {
                            String am = rows.getString(i);
                            if(Pattern.matches(am,areaCode)){
                               return;
                            }
                        }
                        throw new NDSException("请选择其他服务器！");
                    }
                }

            }
            finally {
                try {
                    if (conn != null) { conn.close(); }
                } catch (Throwable e) { }
            }
        }
    }


    /**
     * Loads the value of the named ad_sql row. Text starting with { after trimming becomes a
     * JSONObject, and anything else becomes a JSONArray. An empty or missing value returns null
     * when nullable is true and otherwise throws NDSException; malformed JSON throws from the
     * org.json constructors.
     */
    public Object getValueFromADSQLAsJSON(String name, Connection conn, boolean nullable) throws Exception {

        Object conf = null;



        if (conf == null) {
            String sql = "select value from ad_sql where name=?";
            String data = QueryUtils.parseClobOrString(
                    QueryEngine.getInstance().doQueryOne(sql, new Object[] {name}, conn));

            if (Validator.isNull(data)) {
                if (!nullable) {
                    throw new NDSException("ad_sql#" + name + " not found");
                }
                else {
                    return null;
                }
            }

            if (data.trim().startsWith("{")) {
                JSONObject jo = new JSONObject(data);
                conf = jo;
            }
            else {
                JSONArray ja = new JSONArray(data);
                conf = ja;
            }

        }


        return conf;
    }

}
