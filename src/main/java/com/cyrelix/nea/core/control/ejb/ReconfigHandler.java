/*
 * State handler for the reconfig action whose perform only logs success and returns a ValueHolder
 * holding a fixed message. It inherits the stored machine and the empty start and end hooks from
 * StateHandlerSupport.
 */
package com.cyrelix.nea.core.control.ejb;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.NDSEventException;
import com.cyrelix.nea.core.control.util.ValueHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handle for reconfig action
 */
public class ReconfigHandler extends StateHandlerSupport
{
	private static final long serialVersionUID = -1083550081650404147L;

	private static Logger logger = LoggerFactory.getLogger(ReconfigHandler.class);

	@Override
	public ValueHolder perform(DefaultWebEvent e) throws NDSEventException
	{
		ValueHolder vd = new ValueHolder();
		vd.put("message", "应用重新配置完成");
		logger.info("Successfully reconfigured.");

		return vd;
	}
}
