/*
 * Registers table-action listeners with the MonitorManager singleton at startup, then optionally
 * runs a configured shell command. Four built-in listeners go in first, then classes named in the
 * listener config, created by reflection; the shell command runs last. Shutdown does nothing.
 */
package com.cyrelix.nea.core.control;

import com.cyrelix.nea.core.monitor.GroupUserListener;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.core.monitor.TableActionListener;
import com.cyrelix.nea.core.monitor.U_NoteListener;
import com.cyrelix.nea.core.monitor.UsersListener;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.security.PasswordHashSync;
import com.cyrelix.nea.util.Application;
import com.cyrelix.nea.util.CommandExecuter;
import com.cyrelix.nea.util.SysLogger;
import com.cyrelix.nea.util.Validator;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppManager implements Application {
	private static Logger logger = LoggerFactory.getLogger(AppManager.class);

	@Override
	public void shutdown() {

	}

	@Override
	public void startup() {

		MonitorManager.getInstance().addTableActionListener(new PasswordHashSync());
		MonitorManager.getInstance().addTableActionListener(new U_NoteListener());
		MonitorManager.getInstance().addTableActionListener(new GroupUserListener());
		MonitorManager.getInstance().addTableActionListener(new UsersListener());
		
		// extra listeners configured as a comma-separated list of class names
		if(Validator.isNotNull(ConfigValues.APP_TABLEACTION_LISTENERS)){
			// Entries are not trimmed, so each must be an exact fully qualified class name.
			String[] lsrs = ConfigValues.APP_TABLEACTION_LISTENERS.split(",");
			for(int i=0;i<lsrs.length;i++){
				try{
					logger.debug("load table action listener:"+lsrs[i]);
					// The class needs a public no-argument constructor and must implement
					// TableActionListener; failures are caught per entry, so one bad name is
					// logged and the rest still load.
					MonitorManager.getInstance().addTableActionListener((TableActionListener)Class.forName(lsrs[i]).newInstance());
				}catch(Throwable e){
					logger.error("Fail to load TableActionListener:"+lsrs[i],e);
				}
			}
		}
		
		String shellCmd = ConfigValues.APP_STARTUP_SHELL;
		if(Validator.isNotNull(shellCmd)){
			logger.info("run "+shellCmd);
			CommandExecuter cmd = new CommandExecuter(ConfigValues.DIR_NEA_ROOT+"/tmp/startup.log");
			try{
				cmd.run(shellCmd);
			}catch(IOException e){
				// Only IOException is caught; it is logged and sent to SysLogger, and startup
				// still returns normally.
				logger.error("Fail to run "+shellCmd,e);
				SysLogger.getInstance().info("SEC","startup","system","localhost","Fail to run "+shellCmd+":"+e.getMessage(),37);
			}
		}
	}

}
