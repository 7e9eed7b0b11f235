/*
 * Forwards a monitor request to MonitorCommand through the web controller. execute first has
 * MonitorManager check the monitor plugin, then clones the event and sets the clone's command
 * parameter to MonitorCommand. It returns whatever the controller's handleEvent produces for that
 * clone.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.ClientControllerWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.monitor.MonitorManager;
import com.cyrelix.nea.util.NDSException;

import java.rmi.RemoteException;

public class MonitorEntrance extends Command {

    @Override
    public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {

        MonitorManager.getInstance().checkMonitorPlugin();

        ClientControllerWebImpl controller = (ClientControllerWebImpl) WebUtils.getServletContextManager().getActor(
            "nea.web.webController");

        //转到命令
        DefaultWebEvent cloneEvent = (DefaultWebEvent) event.clone();
        cloneEvent.setParameter("command", "com.cyrelix.nea.command.MonitorCommand");

        ValueHolder valueHolder = controller.handleEvent(cloneEvent);
        return valueHolder;
    }

}
