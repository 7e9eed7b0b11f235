/*
 * Resolves message keys against the database schema of the current thread. It keeps one
 * DatabaseMessageResourcesManager per schema in a synchronized map that is filled on demand. A
 * lookup tries the thread's schema first, then the default schema, then the Spring bean named
 * messageSource. When all of them miss, it returns null or a ???-wrapped key, depending on
 * returnNull.
 */
package com.cyrelix.nea.core.struts;

import com.cyrelix.config.Resources;
import com.cyrelix.nea.core.schema.Database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

public class DatabaseMessageResources extends MessageResources {

	private static final long serialVersionUID = -6135386770762090586L;
	private static Logger logger = LoggerFactory.getLogger(DatabaseMessageResources.class);

	/**
	 * Keyed by schema name. Entries are added only by getOrCreateResourcesManager and are never
	 * removed here.
	 */
	protected Map<String, DatabaseMessageResourcesManager> dmrms;

	public DatabaseMessageResources(MessageResourcesFactory factory, String config) {
		super(factory, config);
		dmrms = Collections.synchronizedMap(new HashMap<String, DatabaseMessageResourcesManager>());
		logger.trace("Initializing, config='" + config + "'");
	}

	public DatabaseMessageResources(MessageResourcesFactory factory, String config, boolean returnNull) {
		super(factory, config, returnNull);
		dmrms = Collections.synchronizedMap(new HashMap<String, DatabaseMessageResourcesManager>());

		logger.trace("Initializing, config='" + config + "', returnNull=" + returnNull);
	}

	/**
	 * Returns null for a schema whose manager no getMessage call has created yet.
	 */
	public DatabaseMessageResourcesManager getResourcesManager() {
		String localSchema = Database.getInstance().getLocalThreadSchema();
		return dmrms.get(localSchema);
	}

	/**
	 * Builds and stores a manager the first time a schema is seen, so later lookups for that
	 * schema reuse its cached messages.
	 */
	private DatabaseMessageResourcesManager getOrCreateResourcesManager(String schema) {
		DatabaseMessageResourcesManager dmrm = dmrms.get(schema);
		if (dmrm == null) {
			dmrm = new DatabaseMessageResourcesManager(schema);
			dmrms.put(schema, dmrm);
		}
		return dmrm;
	}

	@Override
	public String getMessage(Locale locale, String key) {
		if (logger.isDebugEnabled()) {
		}
		String message = null;
		String localSchema = Database.getInstance().getLocalThreadSchema();
		DatabaseMessageResourcesManager dmrm = getOrCreateResourcesManager(localSchema);
		message = dmrm.getBackEndMessage(locale, key);

		if (message != null) {
			return (message);
		}

		// The default schema is consulted only when it differs from the thread's schema, so the
		// same manager is never asked twice for one key.
		if (!localSchema.equals(Database.getInstance().getDefaultSchema())) {
			dmrm = getOrCreateResourcesManager(Database.getInstance().getDefaultSchema());
			if (dmrm != null) {
				message = dmrm.getBackEndMessage(locale, key);
			}
			if (message != null) {
				return (message);
			}
		}
		
		MessageSource messageSource = (MessageSource) Resources.getBean("messageSource");
		if (messageSource != null) {
			message = messageSource.getMessage(key, null, null, locale);
			if (message != null) {
				return (message);
			}
		}

		// When every source misses, returnNull chooses between null and a visible marker built
		// from the superclass's messageKey.
		if (returnNull) {
			return null;
		} else {
			return "???" + messageKey(locale, key) + "???";
		}
	}

}
