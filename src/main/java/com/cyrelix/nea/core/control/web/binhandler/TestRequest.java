/*
 * Runs a timed test that hands out test user identities to clients that call in. beginTest reads
 * test/testcase.json under the web root into a static TestManager and starts it. process then asks
 * that manager for an assignment for the caller's remote address and writes the resulting JSON, or
 * the shared not-involved reply when no test was ever started. init must run before process, since
 * it builds that shared reply, and getTestStatus reports on the same static manager.
 */
package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Tools;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TestRequest implements BinaryHandler {
  /**
   * Shared reply {"involved":false} built once in init and returned to every client that gets no
   * test identity.
   */
  private static JSONObject NOT_INVOVLED;
  private static TestManager testManager;
  /**
   * Call this method to start a test case. If a test case is already running and force=false, an
   * excpetion will cause!
   * @param force if force==true, then stop current test and start a new one.
   * @throws Exception
   */
  public static void beginTest(boolean force) throws Exception {
    // Without force, a live test blocks a restart; with force, or once the current test has ended,
    // the old manager and its client map are simply replaced.
    if ( (!force) && (testManager != null) && (testManager.isRunning())) {
      throw new NDSException("Test is running, call stop or wait until " + testManager.endTime);
    }

    String file = ConfigValues.WEB_ROOT + "/test/testcase.json";
    File f = new File(file);
    if (!f.exists()){
      throw new NDSException("File not found:" + file);
    }
    String content = Tools.readFile(file, "UTF-8");
    JSONObject jo = new JSONObject(content);
    testManager = new TestManager(jo);
    testManager.begin();
  }
  
  public static String getTestStatus(boolean verbose){
    if (testManager == null){
      return "Test not initialized";
    }
    return testManager.getStatus(verbose);
  }

  @Override
  public void init(ServletContext context) {
    try{
      JSONObject jo = new JSONObject();
      jo.put("involved", false);
      NOT_INVOVLED = jo;
    }catch(Throwable e){
      
    }
  }

  @Override
  public void process(HttpServletRequest request, HttpServletResponse response) throws Exception{
    String hostAddr = request.getRemoteAddr();
    JSONObject ret = null;
    if (testManager == null){
      ret =NOT_INVOVLED ;
    }else{
      ret = testManager.requestOneUser(hostAddr);
    }
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache,max-age=1");
    response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
    response.setContentType("text/plain; charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.print(ret.toString());

  }
  
  /**
   * Holds one test's parameters read from JSON and a map from client address to assigned user
   * name; a test counts as running only until the wall clock reaches endSystemTime.
   */
  private static class TestManager {
    private String testId;
    private int maxUserCount;
    private String scriptFile;
    private int interval;
    private String beginTime;
    private String endTime;
    private int heartbeat;
    
    
    private static final String SEQUENCE_STRING = "$seq";
    
    private long endSystemTime;
    private String userNameFmt;
    private boolean isRunning;
    private Hashtable<String, String> clients;

    
    public TestManager(JSONObject jo) throws Exception{
      this.testId = jo.getString("testId");
      this.maxUserCount = jo.getInt("maxUserCount");
      this.scriptFile = jo.getString("scriptFile");
      this.interval = jo.getInt("interval");
      this.beginTime = jo.getString("beginTime");
      this.endTime = jo.getString("endTime");
      this.heartbeat = jo.getInt("heartbeat");
      this.userNameFmt = jo.getString("userNameFmt");
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // endTime is parsed with the pattern above and the fixed offset text " +0800" into epoch
      // milliseconds, which every running check compares against.
      this.endSystemTime = PostClientLog.parseTime(this.endTime, null, " +0800", fmt).getTime();
      this.isRunning = false;
      this.clients = new Hashtable<String, String>();
    }
    
    public void begin(){
      isRunning = true;
      // The AND leaves the test stopped if endTime has already passed; the later checks only AND
      // as well, so nothing but begin can turn isRunning back on.
      isRunning &= System.currentTimeMillis() < endSystemTime;
    }
    
    public void stop(){
      isRunning = false;
      clients.clear();
    }
    
    public boolean isRunning(){
      return isRunning;
    }
    
    public JSONObject requestOneUser(String clientAddr) throws Exception{
      // Re-checked on each request so the test ends by itself at endTime without any timer.
      isRunning &= System.currentTimeMillis() < endSystemTime;
      if(!isRunning){
        return NOT_INVOVLED;
      }
      
      // A known address keeps its name, so repeat calls from one client return the same identity
      // and don't use up another slot.
      String userName = clients.get(clientAddr);
      if (userName == null){
        int userCount = clients.size();
        if (userCount >= maxUserCount){
          //already reach max, current user is not involved.
          return NOT_INVOVLED;
        }
        
        // Sequence numbers start at 1: with userNameFmt "user$seq" and maxUserCount 2, the first
        // two new addresses get user1 and user2, and a third gets the not-involved reply.
        userCount ++;
        userName = StringUtils.replace(this.userNameFmt, SEQUENCE_STRING , String.valueOf(userCount));
        clients.put(clientAddr, userName);
      }
      
      JSONObject jo = new JSONObject();
      jo.put("testid", this.testId);
      jo.put("userid", userName);
      jo.put("scriptfile", this.scriptFile);
      jo.put("interval", this.interval);
      jo.put("begintime", this.beginTime);
      jo.put("endtime", this.endTime);
      jo.put("heartbeat", this.heartbeat);
      jo.put("involved", true);
      return jo;
    }
    
    public String getStatus(boolean verbose){
      // Reading the status also applies the end-time check, so a test past endTime reports as not
      // running.
      isRunning &= System.currentTimeMillis() < endSystemTime;
      StringBuilder sb = new StringBuilder();
      sb.append("Test running:").append(isRunning).append(", clients:").append(clients.size()).append("<br/>");
      if (verbose){
        sb.append("<br/>----Parameters-----<br/>");
        sb.append("testId=").append(this.testId).append("<br/>");
        sb.append("scriptFile=").append(this.scriptFile).append("<br/>");
        sb.append("interval=").append(this.interval).append("<br/>");
        sb.append("beginTime=").append(this.beginTime).append("<br/>");
        sb.append("endTime=").append(this.endTime).append("<br/>");
        sb.append("heartbeat=").append(this.heartbeat).append("<br/>");
        sb.append("maxUserCount=").append(this.maxUserCount).append("<br/>");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sb.append("currentTime=").append(fmt.format(new Date())).append("<br/>");
        sb.append("<br/>----Clients-----<br/>");
        // Lists each client address with its assigned user name; Hashtable key order does not
        // follow the order of assignment.
        Enumeration<String> enu = this.clients.keys();
        while (enu.hasMoreElements()){
          String key = enu.nextElement();
          String value = clients.get(key);
          sb.append(key).append("=").append(value).append("<br/>");
        }
      }
      
      return sb.toString();
    }
  }

}
