/*
 * Template for server tasks: startProcess stores the task model and then runs prepare and doIt,
 * packing the outcome into a ValueHolder. Subclasses supply prepare and doIt and read the user,
 * client and task ids from the stored model, so those getters need init to have run first. Any
 * error is caught, logged with the task id and returned as a translated message with code -1
 * rather than thrown.
 */
package com.cyrelix.nea.core.process;

import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.security.SecurityUtils;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.task.model.TaskMonitorModel;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class SvrProcess implements ProcessCall {

    protected Logger logger = LoggerFactory.getLogger(getClass().getName());

    private TaskMonitorModel taskMonitorModel;
    public boolean internalTransaction() {
        return false;
    }
    protected ValueHolder process() {
        String message = null;
        ValueHolder holder = new ValueHolder();
        try {
            this.prepare();
            message = this.doIt();
            // A null or empty result from doIt is replaced with a completion timestamp, so the
            // message is always set on success.
            if (StringUtils.isEmpty(message)) {
                message = "finished at "+(new Date());
            }
            holder.put("message",message);

        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions end up in the holder instead of
            // reaching the caller.
            message = MessagesHolder.getInstance().translateMessage(e.getMessage(), TableManager.getDefaultSysLocale());
            logger.error("error processing task id:"+getTaskId(),e);
            holder.put("message",message);
            holder.put("code","-1");
        }
        return holder;
    }
    @Override
    public ValueHolder startProcess(TaskMonitorModel taskMonitorModel) {
        this.init(taskMonitorModel);
        return this.process();
    }

    protected void init(TaskMonitorModel taskMonitorModel) {
        // fall back to the default client when none is set
        if (taskMonitorModel.getAdClientId()==0) {
            taskMonitorModel.setAdClientId(37L);
        }
        this.taskMonitorModel = taskMonitorModel;
    }

    protected abstract void prepare() ;

    protected abstract String doIt() throws Exception;
    protected User getUser() throws QueryException {
        return SecurityUtils.getUser(getUserId());
    }
    protected int getUserId() {
        // intValue keeps only the low 32 bits, so ids beyond the int range come back altered.
        return Long.valueOf(taskMonitorModel.getUserId()).intValue();
    }
    protected int getAdClientId(){
        return Long.valueOf(taskMonitorModel.getAdClientId()).intValue();
    }
    protected int getTaskId(){
        return Long.valueOf(taskMonitorModel.getTaskId()).intValue();
    }
}
