/*
 * Reacts to modify actions on the B_FUnit table by handing the changed record's id to a plugin
 * command that is looked up by class name. The plugin controller is fetched from the servlet
 * context manager, and the command is resolved from it. A new web event is then built around the
 * original request, carrying a JSON payload with the event, the record id and a command tag, and
 * it is executed. If the plugin cannot be found, the code only writes a debug log.
 */
package com.cyrelix.nea.oa;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultEventContext;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.io.PluginController;
import com.cyrelix.nea.core.monitor.ObjectActionEvent;
import com.cyrelix.nea.core.monitor.TableActionListener;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * support fair allocate
 * 
 * after modify funit then re-fair allocate
 * 
 *
 */
public class B_FUnit_AM implements TableActionListener {
	private static Logger logger = LoggerFactory.getLogger(B_FUnit_AM.class);
	public B_FUnit_AM() {
		super();
	}
	@Override
	public String getTableName() {
		return "B_FUnit";
	}

	@Override
	public void onAction(ObjectActionEvent event) throws Exception {
		// Create, delete and any other action types return immediately, so only AM reaches the
		// plugin.
		if (event.getActionType() != ObjectActionEvent.ActionType.AM)
			return;

		PluginController pc = (PluginController) WebUtils.getServletContextManager()
				.getActor("nea.io.plugincontroller");
		
		Command cmd = pc.findPluginCommand("com.cyrelix.fair.FairCmd");
		if (cmd != null) {
			// The request is stored in the event context under the servlet request class name, and
			// the new event context wraps it with a null second argument.
			HttpServletRequest request = (HttpServletRequest) event.getContext().get("javax.servlet.http.HttpServletRequest");
			DefaultEventContext ctx = new DefaultEventContext(request,null);
			DefaultWebEvent evt = new DefaultWebEvent("command", ctx); // create a event
			JSONObject jo = new JSONObject();
			jo.put("event", evt);
			jo.put("funitid", event.getObjId());
			jo.put("cmd", "B_FUnit_AM");
			
			
			// The payload has to be attached before execute, because it travels to the command
			// only inside the event.
			evt.put("JSONOBJECT", jo); // save in the event
			cmd.execute(evt);
		}
		else {
			logger.debug("Fail to find com.cyrelix.fair.FairCmd, check plugin folder");
		}
		
	}

}
