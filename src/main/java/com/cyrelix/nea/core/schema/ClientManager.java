/*
 * Looks up the active ad_client rows once through the query engine, ordered by id, and keeps only
 * the first as the default client; getInstance is synchronized and builds the single manager
 * lazily on first call.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.util.NDSRuntimeException;

import java.util.List;

import org.json.JSONArray;

/**
 * The clients (ad_client) of the installation; the first one, by id, is the default client whose
 * domain names the attachment folders.
 */
public class ClientManager {
	private static ClientManager instance = null;

	private Client defaultClient;

	private ClientManager() {
	}

	public static synchronized ClientManager getInstance() {
		if (instance == null) {
			ClientManager one = new ClientManager();
			one.load();
			// Published only after load returns, so when load throws because no active client
			// exists, instance stays null and the next call tries again.
			instance = one;
		}
		return instance;
	}

	private void load() {
		JSONArray rows = QueryEngine.getInstance()
				.doQueryJSONArray("select id, domain, name, description, logourl from ad_client where isactive='Y' order by id", new Object[0]);
		if (rows == null || rows.length() == 0)
			throw new NDSRuntimeException("No client found in ad_client");
		List<Object> row = rows.getJSONArray(0).toList();
		defaultClient = new Client(row);
	}

	public Client getDefaultClient() {
		return defaultClient;
	}

	public int getDefaultClientId() {
		return defaultClient.getId();
	}
}
